/*
 * Base class for the app's screens: it sets up the top bar and dialogs, forwards settings and
 * SharedPreferences access to a UtilTools made in onCreate, and files per-order card, password,
 * hotel and voucher values under keys that end in the order id or voucher number. It also copies
 * the server's charge rules into local SQLite tables and prices drives from them. calAmount finds
 * the time slot that covers a start time and sums that slot's value rows, while calWaitAmount uses
 * the first wait row. Each database method opens and closes its own helper, so no connection is
 * shared between calls.
 */
package com.solrevan.driverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有界面的基类: 顶栏, 配置读写, 对话框, 以及按本地计费规则计算费用
 */
public class BaseActivity extends Activity {

	/**
	 * Set only in onCreate, so every method that forwards to it fails if called before this
	 * onCreate has run.
	 */
	private UtilTools baseTools;
	/**
	 * At most one message popup is kept: msgDialog dismisses the one on screen before making a new
	 * one.
	 */
	private PopupWindow msgPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseTools = new UtilTools(this);
	}

	// 顶栏: 标题, 左右按钮图标 (null 时隐藏)
	public void initTopBar(String title, Integer leftIcon, Integer rightIcon, OnClickListener l) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_include_topbar_title);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
		// A null icon hides that button, so a screen passes null for a side it doesn't use; both
		// buttons get the same listener, which tells them apart by view id.
		setTopBarButton(R.id.btn_include_topbar_back, leftIcon, l);
		setTopBarButton(R.id.btn_include_topbar_navi_1, rightIcon, l);
	}

	private void setTopBarButton(int id, Integer icon, OnClickListener l) {
		View btn = findViewById(id);
		// Layouts without the top bar views are skipped without error.
		if (btn == null) {
			return;
		}
		if (icon == null) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(icon);
			btn.setOnClickListener(l);
		}
	}

	public void showToast(String msg) {
		baseTools.showToast(msg);
	}

	public void showException(Exception e) {
		showToast("异常: " + e.getMessage());
	}

	public String getDriverBh() {
		return baseTools.getDriverBh();
	}

	public String getApplicationVersion() {
		return Utils.getApplicationVersion(getResources());
	}

	public String getIP() {
		return baseTools.getIP();
	}

	public String getPort() {
		return baseTools.getPort();
	}

	public String getProjectName() {
		return baseTools.getProjectName();
	}

	public String getHttpUrl() {
		return baseTools.getHttpUrl();
	}

	public void printUrl(String url, String cmd) {
		UtilTools.printUrl(url, cmd);
	}

	public void writeObjectToShared(String key, Object value) {
		baseTools.writeObjectToShared(key, value);
	}

	public String getStringFromShared(String key, String defaultValue) {
		return baseTools.getStringFromShared(key, defaultValue);
	}

	public boolean getBooleanFromShared(String key, boolean defaultValue) {
		return baseTools.getBooleanFromShared(key, defaultValue);
	}

	public int getIntFromShared(String key, int defaultValue) {
		return baseTools.getIntFromShared(key, defaultValue);
	}

	public boolean isNetWorkAvailable(Context context) {
		return StaticTools.isNetWorkAvailable(context);
	}

	public boolean isGPSEnable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public void takePhone(String tel) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// ACTION_DIAL only fills the number into the dialer; nothing is called until the user
		// presses call.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// 在 anchor 上显示一个按钮的提示框
	public void msgDialog(UtilTools tools, View anchor, String msg) {
		if (msgPop != null) {
			msgPop.dismiss();
		}
		msgPop = tools.createPopDialog_style2("提示", msg, "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler reads the field at click time, and that is still this popup, since a
				// later msgDialog dismisses this one before replacing the field.
				msgPop.dismiss();
			}
		}, null, true);
		msgPop.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public AlertDialog getDialog(String title, String msg, OnClickListener l, boolean cancelable) {
		return getDialog(title, msg, "确定", "取消", l, cancelable);
	}

	// 两个按钮的对话框 (pop_dialog_style1)
	public AlertDialog getDialog(String title, String msg, String pos, String nega, OnClickListener l, boolean cancelable) {
		// Both buttons share listener l, so it must check the view id (btn_pop_dialog_style1_pos
		// or _nega) and dismiss the returned dialog itself; no button here closes it.
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog_style1, null);
		((TextView) view.findViewById(R.id.tv_pop_dialog_style1_title)).setText(title);
		((TextView) view.findViewById(R.id.tv_pop_dialog_style1_msg)).setText(msg);
		Button btnPos = (Button) view.findViewById(R.id.btn_pop_dialog_style1_pos);
		Button btnNega = (Button) view.findViewById(R.id.btn_pop_dialog_style1_nega);
		btnPos.setText(pos);
		btnNega.setText(nega);
		btnPos.setOnClickListener(l);
		btnNega.setOnClickListener(l);
		return showDialog(view, cancelable);
	}

	// 一个按钮的对话框 (pop_dialog_style2)
	public AlertDialog getDialog2(String title, String msg, OnClickListener l, boolean cancelable) {
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog_style2, null);
		((TextView) view.findViewById(R.id.tv_pop_dialog_style2_title)).setText(title);
		((TextView) view.findViewById(R.id.tv_pop_dialog_style2_msg)).setText(msg);
		Button btnPos = (Button) view.findViewById(R.id.btn_pop_dialog_style2_pos);
		btnPos.setText("确定");
		btnPos.setOnClickListener(l);
		return showDialog(view, cancelable);
	}

	private AlertDialog showDialog(View view, boolean cancelable) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		// With cancelable false the back key doesn't close the dialog, so only the listener's own
		// dismiss does.
		dialog.setCancelable(cancelable);
		dialog.setView(view);
		dialog.show();
		return dialog;
	}

	public String getStringFromJson(JSONObject json, String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	// 定位信息中的地址
	public static String getLocation(BDLocation location) {
		// A missing fix or address yields an empty string, so callers can show or concatenate the
		// result without a null check.
		if (location == null || location.getAddrStr() == null) {
			return "";
		}
		return location.getAddrStr();
	}

	/************************* 每个订单的会员卡, 密码, 酒店费, 代金券 *************************/

	public void writeCardToShared(String orderId, String card) {
		writeObjectToShared("sp_card_" + orderId, card);
	}

	public String getCardByOrderID(String orderId, String defaultCard) {
		return getStringFromShared("sp_card_" + orderId, defaultCard);
	}

	public void writePwdToShared(String orderId, String pwd) {
		writeObjectToShared("sp_pwd_" + orderId, pwd);
	}

	public String getPwdByOrderID(String orderId) {
		return getStringFromShared("sp_pwd_" + orderId, "");
	}

	public void writeHotelToShared(String orderId, double hotel) {
		// Stored as text, e.g. 25.5 becomes "25.5"; the reader parses it back, and its default "0"
		// gives 0.0 for an order with no hotel fee.
		writeObjectToShared("sp_hotel_" + orderId, String.valueOf(hotel));
	}

	public double getHotelByOrderID(String orderId) {
		return Double.parseDouble(getStringFromShared("sp_hotel_" + orderId, "0"));
	}

	public void writeVouNumToShared(String orderId, String vouNum) {
		writeObjectToShared("sp_vounum_" + orderId, vouNum);
	}

	public String getVouNumOrderID(String orderId) {
		// The default is null, not empty, so callers can tell an order that has no voucher.
		return getStringFromShared("sp_vounum_" + orderId, null);
	}

	public void writeVouValueToShared(String vouNum, String value) {
		// Keyed by voucher number rather than order id, so any order that stores the same voucher
		// number finds the same value.
		writeObjectToShared("sp_vouvalue_" + vouNum, value);
	}

	public String getVouValueByVouNum(String vouNum) {
		return getStringFromShared("sp_vouvalue_" + vouNum, null);
	}

	/************************************ 计费规则 ************************************/

	/**
	 * 保存服务器应答中的计费规则: rule_time, rule_value, rule_wait 三个数组,
	 * 其对象的键即 charge_rule_time, charge_rule_value, charge_rule_wait 的列名; 有哪个数组替换哪个表
	 */
	public void updateDatabase(JSONObject json) throws JSONException {
		MySQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		try {
			helper = new MySQLiteOpenHelper(this);
			db = helper.getWritableDatabase();
			// One transaction covers all three tables: a row that fails to parse throws past
			// setTransactionSuccessful, so endTransaction rolls back and the old rules stay.
			db.beginTransaction();
			replaceTable(db, json.optJSONArray("rule_time"), MySQLiteOpenHelper.TAB_1);
			replaceTable(db, json.optJSONArray("rule_value"), MySQLiteOpenHelper.TAB_2);
			replaceTable(db, json.optJSONArray("rule_wait"), MySQLiteOpenHelper.TAB_5);
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			// Closed only after endTransaction, so the commit or rollback finishes on an open
			// database.
			Utils.closeDataBase(helper, db, null);
		}
	}

	private void replaceTable(SQLiteDatabase db, JSONArray rows, String table) throws JSONException {
		// A missing array leaves that table as it was; an empty array still clears it, since the
		// delete below runs before the loop.
		if (rows == null) {
			return;
		}
		db.delete(table, null, null);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ContentValues values = new ContentValues();
			Iterator<String> keys = row.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every key is written as a text value into the column of the same name, so the
				// server's key names must match the table's columns.
				values.put(key, row.getString(key));
			}
			db.insert(table, null, values);
		}
	}

	// 按里程 (公里) 计算代驾费
	public int calDJAmount(String time, String km) {
		// Text that doesn't parse leaves distance at 0, which still charges every rule with
		// while_num 0 or less and scope_min 0 or less, such as a starting fee from 0.
		double distance = 0;
		try {
			distance = Double.parseDouble(km);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calAmount(time, distance);
	}

	// 按时间 (分钟) 计算代驾费
	public int calDJAmount2(String time, int minute) {
		// The same charge_rule_value rows price minutes here and kilometres in calDJAmount; the
		// caller decides which meaning amount has.
		return calAmount(time, minute);
	}

	/**
	 * 取 time (HH:mm) 所在时段的规则: while_num 为 0 的规则在达到 scope_min 时计一次 scope_value (起步价, 阶梯加价);
	 * while_num 大于 0 的规则对超过 scope_min 的部分 (到 scope_max 为止, 0 表示不限) 每 while_num 计一次 scope_value, 不足一次按一次
	 */
	private int calAmount(String time, double amount) {
		int price = 0;
		MySQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			helper = new MySQLiteOpenHelper(this);
			db = helper.getReadableDatabase();
			// A null id, as when charge_rule_time is empty, gives a price of 0; finally still
			// closes the database.
			String id = getRuleTimeId(db, toHourMinute(time));
			if (id == null) {
				return 0;
			}
			cursor = db.rawQuery("select scope_min, scope_max, scope_value, while_num from charge_rule_value where ruletime_id = ?;",
					new String[] { id });
			while (cursor.moveToNext()) {
				int min = cursor.getInt(0);
				int max = cursor.getInt(1);
				int value = cursor.getInt(2);
				int whileNum = cursor.getInt(3);
				if (whileNum <= 0) {
					if (amount >= min) {
						price += value;
					}
				} else if (amount > min) {
					// Worked example, amount 17: a row (min 0, value 38, while 0) adds 38; a row
					// (min 10, max 0, value 10, while 5) has over 7, ceil(7/5) is 2, adding 20,
					// for 58 in all. With max 15 instead, over is 5 and that row adds only 10.
					double over = (max > 0 ? Math.min(amount, max) : amount) - min;
					price += (int) Math.ceil(over / whileNum) * value;
				}
			}
		} catch (Exception e) {
			// Errors are only logged; the sum built from the rows read before the failure is still
			// returned.
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(helper, db, cursor);
		}
		return price;
	}

	// 覆盖该时刻的时段; 时段可跨过零点
	private String getRuleTimeId(SQLiteDatabase db, String hm) {
		Cursor c = null;
		try {
			// Times compare as zero-padded HH:mm text, which sorts like the clock. A slot
			// 22:00-06:00 has start > end and covers 23:30 and 01:15; 06:00-00:00 also falls in
			// that branch and covers 06:00 to midnight, while 00:00-00:00 covers the whole day.
			// Overlapping slots resolve to the earliest start_time.
			c = db.rawQuery("select id from charge_rule_time where (start_time <= end_time and ? >= start_time and (? < end_time or end_time = '00:00'))"
					+ " or (start_time > end_time and (? >= start_time or ? < end_time)) order by start_time;",
					new String[] { hm, hm, hm, hm });
			if (c.moveToFirst()) {
				return c.getString(0);
			}
			// No slot covers the time, so any one slot is taken; with no order by, which row comes
			// first is up to SQLite.
			c.close();
			c = db.rawQuery("select id from charge_rule_time limit 1;", null);
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	// "yyyy-MM-dd HH:mm:ss", "HH:mm:ss" 或 "HH:mm" 取 HH:mm; 空时取当前时间
	private static String toHourMinute(String time) {
		// Null, text shorter than HH:mm such as 8:05, and the placeholder --:-- are all priced at
		// the current clock time.
		if (time == null || time.trim().length() < 5 || "--:--".equals(time)) {
			return new SimpleDateFormat("HH:mm").format(new Date());
		}
		String t = time.trim();
		// Keeps the part after the first space, so a date-time string yields its time; "08:05:30"
		// is then cut to "08:05".
		if (t.indexOf(' ') > 0) {
			t = t.substring(t.indexOf(' ') + 1);
		}
		return t.length() >= 5 ? t.substring(0, 5) : t;
	}

	// 等待费: 免费分钟数之后每满 waittimeminute 分钟计 waittimeprice
	public int calWaitAmount(int minute) {
		int price = 0;
		MySQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			helper = new MySQLiteOpenHelper(this);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select freewaittime, waittimeminute, waittimeprice from charge_rule_wait limit 1;", null);
			if (cursor.moveToFirst()) {
				int free = cursor.getInt(0);
				int per = cursor.getInt(1);
				if (minute > free && per > 0) {
					// Integer division drops part units: free 10, per 5, price 8 gives 16 for 22
					// minutes (12/5 is 2) and 0 for 14. No row, or per of 0 or less, leaves 0.
					price = (minute - free) / per * cursor.getInt(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(helper, db, cursor);
		}
		return price;
	}

	// 等待秒数, 不满一分钟按一分钟
	public int calWaitAmountBySecond(int second) {
		// 61 seconds counts as 2 minutes; 120 counts as exactly 2.
		return calWaitAmount(second / 60 + (second % 60 == 0 ? 0 : 1));
	}

	// 订单开始计费的时间, 没有记录时用 defaultTime
	public String getStartTime(String orderId, String defaultTime) {
		String result = defaultTime;
		MySQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			helper = new MySQLiteOpenHelper(this);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select start_time from mileage_resume where order_id = ?;", new String[] { orderId });
			// No row, a null start_time, or an error keeps defaultTime.
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(helper, db, cursor);
		}
		return result;
	}
}
