/*
 * Static helpers that check coordinates against a fixed longitude and latitude box, close database
 * resources, build update URLs and a push alias from constants, start JPush and set its alias,
 * look up the charge value type for the current time of day, and add a distance-based surcharge to
 * a price. closeDataBase is the shared cleanup used by the query methods here and in UtilTools.
 * The URL and surcharge helpers read MyConstants fields directly, so their results follow those
 * fields.
 */
package com.solrevan.driverapp.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	// 判断坐标是否有效
	public static boolean isValidLocation(Location loc) {
		// A null Location is invalid; otherwise the longitude and latitude go to the range check.
		return loc == null ? false : isValidLocation(loc.getLongitude(),
				loc.getLatitude());
	}

	public static boolean isValidLocation(double longitude, double latitude) {
		// The bounds are inclusive; for example, (0.0, 0.0) is rejected and (116.4, 39.9) passes.
		return (longitude >= 73.5 && longitude <= 135.1 && latitude >= 3.8 && latitude <= 53.6);
	}
	
	//关闭数据库等 游标
	public static boolean closeDataBase(MySQLiteOpenHelper helper, SQLiteDatabase sd, Cursor cursor){
		// The cursor, database and helper are closed in that order, each in its own try so one
		// failure does not skip the rest. The result is false if any close threw.
		boolean result = true;
		if(cursor != null){
			try {
				cursor.close();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			
		}
		if(sd != null){
			try {
				sd.close();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			
		}
		if(helper != null){
			try {
				helper.close();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			
		}
		return result;
	}
		
	//获得Config 的version
		public static String getApplicationVersion(Resources res){
			return res.getString(R.string.config_version);
		}
		public static String getJpushSystemAlias(String driverBh) {
			// The alias is the constant prefix followed directly by driverBh, with no separator.
			StringBuilder sb = new StringBuilder();
			sb.append(MyConstants.jpush_System_IP);
			sb.append(driverBh);
			return sb.toString();
		}
		
		/**
		 * 验证是否为数字
		 **/
		public static boolean isNumber(String number) {
			boolean result = true;
			try {
				if (number == null || number.equals("") || number.length() < 1) {
					result = false;
				} else {
					// Only values that fit in a long pass: "-12" is true, while "1.5", " 7" and
					// 20-digit numbers are false.
					long num = Long.parseLong(number);
					result = true;
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}
		
		// 开启极光推送通知
		public static boolean  initJPush(Context context, String IpAndDriverBh, TagAliasCallback cb) {
			boolean result = false;
			try {
				JPushInterface.init(context);
				// init runs first, then restartJPush with needStopJPush set to false. Any
				// exception is printed and gives false.
				result = restartJPush(context, IpAndDriverBh, cb, false);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		// 重启极光推送通知 并设置别名
		public static boolean restartJPush(Context context, String IpAndDriverBh, TagAliasCallback cb, boolean needStopJPush) {
			boolean result = false;
			try {
				// Only a stopped service is resumed and registered again; a running one just has
				// its alias set.
				if (JPushInterface.isPushStopped(context)) { // 是否 停止Jpush服务
					if (needStopJPush) {
						// needStopJPush only matters when the service already reports being
						// stopped.
						JPushInterface.stopPush(context); // 停止推送服务
					}
					JPushInterface.resumePush(context);
					JPushInterface.register(context);
					MyLog.d("\u91cd\u542f\u6781\u5149\u63a8\u9001...");
				}

				// This runs on every call, whether or not the service was stopped.
				JPushInterface.setAlias(context, IpAndDriverBh, cb);
				MyLog.d("debug -->>","----Utils restartJPush\u6781\u5149\u63a8\u9001\u522b\u540d\uff1a" + 
						IpAndDriverBh);
				// true means only that no exception was thrown; the outcome of setting the alias
				// is reported through cb.
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		public static int getValueType(Context c) {
			String sql = null;// SQL语句
			int valueType = 1;
			MySQLiteOpenHelper dbHelper = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			Date currentTime = new Date();
			// HH:mm text sorts the same as clock time, so plain string comparison works; for
			// example, "09:30" < "18:00".
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			String dateString = formatter.format(currentTime);
			// The first branch covers rules with start_time <= end_time. The second covers rules
			// that cross midnight: a 22:00 to 06:00 rule matches both 23:15 and 02:00.
			sql = "select value_type from charge_rule_time where ('" + dateString
					+ "' >=start_time and('" + dateString
					+ "'  <end_time or end_time = '00:00') and start_time <= end_time) or (( '"
					+ dateString + "' >=start_time or'" + dateString
					+ "' < end_time) and start_time > end_time)";
			try {
				dbHelper = new MySQLiteOpenHelper(c);
				db = dbHelper.getReadableDatabase();// 获得可读数据库
				cursor = db.rawQuery(sql, null);
				if(cursor.moveToFirst()){
					// When several rules match, the last row's value_type is kept.
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						valueType = cursor.getInt(0);
					}
					return valueType;
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}finally{
				Utils.closeDataBase(dbHelper, db, cursor);
			}
			// If no rule matches or the query fails, the default type 1 is returned.
			return 1;
		}
		
		//获取 费用更新的 URL
		public static String getSystemPriceURL(Resources res){
			// This uses R.string.ip and constants directly, ignoring the stored settings that
			// UtilTools reads.
			return "http://" + res.getString(R.string.ip) + ":"
			+ MyConstants.system_Http_Port + "/" + MyConstants.project_name + "/" + MyConstants.url_price;
		}
		
		//获取 版本更新的 URL
		public static String getSystemUpdateURL(Resources res){
			return "http://" + res.getString(R.string.ip) + ":"
			+ MyConstants.system_Http_Port + "/" + MyConstants.project_name + "/" + MyConstants.url_update;
		}
		
		/**
		 * 按超出的公里数计算叠加加价，返回加价后的费用
		 */
		public static int getMileAddExtraPrice( double distance ,int nowprice){

			// 如果开启叠加则计算加价公里数，
			if (MyConstants.t_Is_Enable_Use_Extra_Add_Fee && MyConstants.t_Use_Extra_Mile > 0 && distance / 100 > MyConstants.t_Use_Extra_Mile * 10) {
				// The cast applies to distance before the integer division. For example, with
				// t_Use_Extra_Mile 5 and distance 12300.7, int_distance is 123 and per_distance is
				// 50.
				int int_distance = (int)distance /100;
				int per_distance = MyConstants.t_Use_Extra_Mile * 10;				
				// The first block adds nothing, and each started block after it adds one. For
				// example, 123 / 50 - 1 = 1, and the remainder 23 adds one more, giving 2.
				int mile_number = int_distance / per_distance -1;
				if(int_distance % per_distance >0){
					mile_number++;
				}
				
				// 叠加公里价格
				if (MyConstants.t_Use_Extra_Add_Number > 0 && MyConstants.t_Use_Extra_Add_Number < mile_number) {
					// A positive t_Use_Extra_Add_Number caps the block count; a value of zero or
					// less means no cap.
					mile_number = MyConstants.t_Use_Extra_Add_Number;
				}
				// For example, nowprice 100, fee 10 and 2 blocks give 120.
				nowprice =  nowprice + MyConstants.t_Use_Extra_Add_Fee * mile_number;
			}
			return nowprice;
		}
}
