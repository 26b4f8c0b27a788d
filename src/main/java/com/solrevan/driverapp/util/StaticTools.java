/*
 * Stateless static helpers: network and SD-card checks, manifest meta-data and version lookups,
 * phone and coordinate validation, and conversions between seconds, clock times and date strings.
 * No state is shared; the methods that need system information take a Context or query
 * Environment.
 */
package com.solrevan.driverapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaticTools {
	private static final String TAG = "StaticTools";
	
	public static void printUrl(String urlStr, String cmdstr) {
		Log.d("debug -->>", "url == " + urlStr + "content=" + cmdstr);
	}
	
	public static String second2Str(int second) {
    	// Splits seconds into hours mod 24, minutes mod 60 and seconds. 90061 gives hour 1, minute
    	// 1, second 1, and the whole day is dropped.
    	int horSecond = 3600;
    	int minSecond = 60;
    	
    	int hor = (second/horSecond)%24;
    	int min = (second/minSecond)%60;
    	int secd = second%60;
    	
		return hor+""+min+""+secd+"";
	}

	public static boolean isNetWorkAvailable(Context context) {
		// Returns false both when no active network is connected and when the lookup throws.
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getMetaValue(Context context, String metaKey) {
		// Returns null for a null context or key, an unknown package or a missing entry. Otherwise
		// it returns the string stored under metaKey in the application's manifest meta-data.
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return apiKey;
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}

	/**
	 * Maps both null and the literal text "null" to the empty string; any other value is returned
	 * unchanged.
	 */
	public static String formatString(String data) {
		if (null == data) {
			data = "";
		} else if (data.equals("null")) {
			data = "";
		}
		return data;
	}
	
	public static boolean isPhone(String phone) {
		// Every "+86" is removed, then exactly 11 digits starting with 1 must remain.
		// "+8613000000000" passes, while 10 digits fail. A null phone throws NullPointerException.
		String str = phone.replace("+86", "");
		Pattern pattern = Pattern.compile("1\\d{10}");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	
	public static boolean isHavedSDcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	public static boolean isValidLocation(double lon, double lat) {
		// Accepts only points inside longitude 73.33–135.05 and latitude 3.51–53.33, with the
		// bounds included. (116.4, 39.9) passes and (0, 0) fails.
		if (lon < 73.33 || lon > 135.05 || lat < 3.51 || lat > 53.33) {
			return false;
		}
		return true;
	}
	
	public static String getIMGNameFromURL(String imgurl) {
		// Returns the text after the last slash, so "a/b/c.png" gives "c.png". Because split drops
		// trailing empty strings, "a/b/" gives "b".
		String str[] = imgurl.split("/");
		return str[str.length - 1];
	}
	/**
	 * 获取软件版本号
	 */
	public static int getVersionCode(Context context){
		// Falls back to 0 when the package cannot be found.
		int versionCode=0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;		
	}
	public static String getTimeFromString(String str) {
	    // Parses "yyyy-MM-dd HH:mm:ss" and returns zero-padded hours and minutes, so a time of
	    // 9:05:30 gives "09:05". Unparseable or null input gives "--:--".
	    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	        Date date = format.parse(str);
	        Calendar cal=Calendar.getInstance();
	        cal.setTime(date);
	        int h = cal.get(Calendar.HOUR_OF_DAY);
	        int m = cal.get(Calendar.MINUTE);
	        String strH = h + "";
	        if (h < 10) strH = "0" + h;
	        String strM = m + "";
	        if (m < 10) strM = "0" + m;
	        return strH + ":" + strM;
	    } catch (ParseException e) {
	        e.printStackTrace();
	    } catch (NullPointerException e) {
	    	e.printStackTrace();
	    }
	    return "--:--";
	}
	
	public static int getTimesByText(String time) {
		String regex = "";
		String input = "00:00";
		int second = -1;
		
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		
		if (!matcher.matches()) {
			MyLog.e(TAG, "getIntByType .. 时间格式错误 ..");
			return second;
		}
		
		// Seconds are hours*3600 + minutes*60, so "02:30" gives 9000. The result stays -1 when the
		// pattern check fails or a part is not numeric. Input without a colon throws
		// ArrayIndexOutOfBoundsException.
		String hourStr = time.split(":")[0];
		String minuteStr = time.split(":")[1];
		try {
			if (hourStr.startsWith("0")) {
				hourStr.replaceFirst("0", "");
			}
			if (minuteStr.startsWith("0")) {
				minuteStr.replaceFirst("0", "");
			}
			int hourSecond = Integer.parseInt(hourStr)*3600;
			second = Integer.parseInt(minuteStr)*60 + hourSecond;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		
		return second;
	}
	
	public static boolean isValidTime(String time) {
		boolean valid = false;
		// Null, blank and any length other than 5 are rejected before the pattern check, so only
		// five-character strings such as "08:30" reach it.
		if (time == null || "".equals(time.trim())) {
			return valid;
		}
		
		if (time.length() != 5) {
			return valid;
		}
		
		String regex = "";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(time);
		if (!matcher.matches()) {
			MyLog.e(TAG, "getIntByType .. 时间格式错误 ..");
			return valid;
		}
		
		return true;
	}
	
	public static String ScienToComn(double num) {
		// Always shows exactly one decimal place with the default locale's grouping. In an English
		// locale 1.23E7 becomes "12,300,000.0" and 3 becomes "3.0".
		DecimalFormat dim = new DecimalFormat();
		dim.setMinimumFractionDigits(1);
		dim.setMaximumFractionDigits(1);
		return dim.format(num);
	}
	/**
	 * 判断是否有足够的存储空间
	 * 
	 * @param sizeMb 需要的空间
	 * @return boolean 是否有足够的空间
	 */
	public static boolean isAvaiableSpace(int sizeMb){
		// Free space is available blocks times block size, divided by 1048576 and truncated to
		// whole MB, and it must be strictly greater than sizeMb. 256 free 4096-byte blocks make
		// exactly 1 MB, which fails for sizeMb 1. Without a mounted card the result is false.
		boolean ishasSpace=false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String sdcard=Environment.getExternalStorageDirectory().getPath();
			StatFs statFs=new StatFs(sdcard);
			long blockSize=statFs.getBlockSize();
			long blocks=statFs.getAvailableBlocks();
			long availableSpare=(blocks*blockSize)/(1024*1024);
			Log.d("", "availableSpare = " + availableSpare);
			if(availableSpare>sizeMb)
				ishasSpace=true;
		}
		return ishasSpace;
	}
	
}
