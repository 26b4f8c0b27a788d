/*
 * Creates the app's local SQLite database and its four tables: charge rule time slots, the values
 * attached to each slot, per-order trip state, and waiting-charge settings. Android calls onCreate
 * only when the database file does not exist yet. After that, opening the file at version 3 reuses
 * the existing tables. A version change goes to onUpgrade, which only writes a log line, so the
 * tables keep their existing columns and rows. Other classes open the database through this helper
 * and reach it by table name, for example MyDrivingHelp.isDataExist querying mileage_resume.
 */
package com.solrevan.driverapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrevan.driverapp.util.MyLog;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "MySQLiteOpenHelper";

	/**
	 * The default constructor opens the file with this name at dbVersion.
	 */
	public final static String dbName = "database_2";
	public final static String[] old_dbNames = {"database_1"};
	public final static int dbVersion = 3;
	public final static String TAB_1 = "charge_rule_time";
	public final static String TAB_2 = "charge_rule_value";
	public final static String TAB_3 = "mileage_resume";
	public final static String TAB_5 = "charge_rule_wait";

	public MySQLiteOpenHelper(Context context) {
		this(context, dbName, null, dbVersion);
	}

	/**
	 * Opens a differently named file at the same version. If that file is new, onCreate builds the
	 * same four tables in it.
	 */
	public MySQLiteOpenHelper(Context context, String name) {
		this(context, name, null, dbVersion);
	}

	public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Each statement uses "if not exists", so it does not fail if a table with that name is
	 * already present in the file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		MyLog.d(TAG, "onCreate .. in ..");

		db.execSQL(getSQL1());
		db.execSQL(getSQL2());
		db.execSQL(getSQL3());
		db.execSQL(getSQL5());

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.d(TAG, "onUpgrade oldVersion == " + oldVersion + " .. in .. ");
	}

	/**
	 * Time slots of a charge rule, linked by rule_id. Each slot has a start and end time and a
	 * one-character value_type.
	 */
	private String getSQL1() {
		return "create table if not exists charge_rule_time (id varchar(32) primary key , rule_id varchar(32) not null, " + "start_time datetime(5) not null,  end_time datetime(5) not null, value_type varchar(1) not null, " + " create_time varchar(32) );";
	}

	/**
	 * Value rows of a time slot, linked by ruletime_id. scope_min, scope_max and scope_value
	 * default to 0, and while_type defaults to 1.
	 */
	private String getSQL2() {
		return "create table if not exists charge_rule_value(id varchar(32) primary key , ruletime_id varchar(32) not null, " + "scope_max int default 0,scope_min int default 0, scope_value int default 0,while_num int not null, while_type int not null default 1, " + "create_time varchar(32));";
	}

	/**
	 * Trip state per order: mileage, fees, times and last position. order_id has no primary key or
	 * unique constraint, so several rows can share an order. For that reason isDataExist counts
	 * rows instead of fetching one.
	 */
	private String getSQL3() {
		return "create table if not exists mileage_resume(order_id varchar not null, mileage double default 0, baseFee int default 0, driver_time int default 0, wait_time default 0, " + "last_lat double not null, last_lon double not null,  start_time datetime(5), end_time varchar, text_start varchar, text_wait varchar, " + " fee_dj varchar , order_state int not null default 0);";
	}

	/**
	 * Waiting-charge settings: free wait time, minute step and price, all required integers.
	 */
	private String getSQL5() {
		return "create table if not exists charge_rule_wait(freewaittime int not null, waittimeminute int not null, waittimeprice int not null);";
	}
}
