/*
 * Maps integer customer-type codes to display labels: getUserType scans every constant for an
 * equal key, logs the match, returns its label, and falls back to an unknown-type label when none
 * matches.
 */
package com.solrevan.driverapp.myenum;

import com.solrevan.driverapp.util.MyLog;

//客户类型枚举
public enum UserType {
	
	UserType_GZ(0,"挂账"),
	UserType_HY(1,"会员"),
	UserType_FHY(2,"非会员"),
	UserType_QY(3,"挂账"),
	UserType_JD(4,"酒店");
	
	private int key;
	private String value;
	
	private UserType(int key, String value) {
		this.key = key;
		this.value = value;
	}

	public static String getUserType(int user_type){
		for(UserType type:UserType.values()){
			if(type.key==user_type){
				MyLog.d("debug -->>", "**UserType.java getUser_type .. "+user_type+";result:"+type.value);
				return type.value;
			}
		}
		return "未知客户类型";
	}
	
}
