/*
 * Keys for the server settings saved in SharedPreferences, plus one static flag that screens read
 * and write to share location state.
 */
package com.solrevan.driverapp;

/**
 * 服务器设置在 SharedPreferences 中的键
 */
public class Lib_Constants {

	public static final String SP_STR_CONFIG_IP = "sp_str_config_ip";
	public static final String SP_STR_CONFIG_PORT = "sp_str_config_port";
	public static final String SP_STR_CONFIG_PRJNAME = "sp_str_config_prjname";
	public static final String SP_STR_CONFIG_AGENTID = "sp_str_config_agentid";
	// 地图界面是否已开始定位
	public static boolean isMyLocationActivityStartLocation = false;
}
