/*
 * Static, stateless helpers that turn null or the text "null" into "", turn a millisecond
 * timestamp string into formatted date text, and check an HTTP reply for a true result.
 */
package com.solrevan.driverapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

  
	//判断 为 字串， 空时返回 “”
	public static String dealStringWithNull(String oldString){
		if(oldString == null ){
			oldString = "";
		}
		return oldString;
	}
	//判断 值的 null（字符串）
	public static String dealStringWithValueNull(String oldString){
		oldString = dealStringWithNull(oldString);
		// This runs only after the null check, so equals never sees null.
		if(oldString.equals("null") ){
			oldString = "";
		}
		return oldString;
	}
	
	
	//将 毫秒 字串 处理为日期格式 "yyyy-MM-dd HH:mm:ss"
	public static String dealStringWithTime(String oldTime){
		return dealStringWithTimeBase(oldTime, "yyyy-MM-dd HH:mm:ss");
	}
	//将 毫秒 字串 处理为给定字格式   ----datePatten 
	public static String dealStringWithTimeBase(String oldTime, String datePatten){
		String strTime = "";
		if(oldTime!= null && !oldTime.equals("")){
			long longTime;
			try {
				longTime = Long.parseLong(oldTime);
				// The values 0 and 1 and any negative number give "". Non-numeric input also gives
				// "" through the catch.
				if(longTime <= 1){
					return strTime;
				}
			} catch (Exception e) {
				return strTime;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(datePatten);
			Date date = new Date(longTime);
			strTime = sdf.format(date);
		}
		return strTime;
	}
	
	//处理 http返回对于boolean类型
	public static boolean dealHttpResultWithBoolean(String jsonStr){
		// This is a plain case-insensitive substring search with no JSON parsing; for example,
		// {"Result":TRUE} gives true.
		return (jsonStr.toLowerCase().indexOf("result")> -1 && jsonStr.toLowerCase().indexOf("true") > -1);
	}
	
}
