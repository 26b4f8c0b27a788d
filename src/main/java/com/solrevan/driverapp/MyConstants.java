/*
 * Settings compiled into the app and read by other classes. Every field is public static and none
 * is final, so any code can change them while running; a change lasts only until the process ends.
 */
package com.solrevan.driverapp;

import android.os.Environment;

/**
 * 应用配置常量
 */
public class MyConstants {

	// 调试输出
	public static boolean debug = true;
	// 客服电话
	public static String service_phone = "4000000000";
	// 凭证上的客服电话
	public static String client_phone = "4000000000";
	// 本地文件根目录
	public static String RootPath = Environment.getExternalStorageDirectory().getPath() + "/driverapp/";
	// 代驾公司名称
	public static String company_name = "代驾";
	public static boolean isShow_company_name = true;
	// 服务器端口与工程名 (IP 见 R.string.ip)
	public static String system_Http_Port = "8080";
	public static String project_name = "driverapp";
	public static String config_agentid = "1";
	// 推送别名前缀
	public static String jpush_System_IP = "driver_";
	/**
	 * Both are paths without scheme or host.
	 */
	public static String url_update = "APPLink/driverapp/driver.json";
	public static String url_price = "driverService/price.do";
	// 登录界面是否显示服务器设置
	public static boolean isConfig = true;
	// 快速创单的默认电话
	public static String QC_CREATEORDER_TEL = "10000000000";
	public static boolean is_ADD_HotelTC = false;
	public static boolean is_ADD_Alipay = true;
	// 填写费用界面: 里程, 等待, 金额是否可编辑
	public static boolean isFill_D_Edit = true;
	public static boolean isFill_W_Edit = true;
	public static boolean isFill_A_Edit = true;
	public static boolean isFill2_W_Edit = true;
	public static boolean isFill2_T_Edit = true;
	public static boolean isFill2_A_Edit = true;
	// 超出里程叠加加价: 每 t_Use_Extra_Mile 公里加 t_Use_Extra_Add_Fee 元, 最多 t_Use_Extra_Add_Number 次
	public static int t_Use_Extra_Mile = 0;
	/**
	 * For example, with mile 10, fee 5 and number 3, the rule above adds 5 for each 10 km over,
	 * capped at 15.
	 */
	public static int t_Use_Extra_Add_Number = 0;
	public static int t_Use_Extra_Add_Fee = 0;
	public static boolean t_Is_Enable_Use_Extra_Add_Fee = false;
	// 变更客户类型后自动重新计算总费用
	public static boolean t_Change_UserType_Auto_Edit_Total_Fee = true;
	// 议价
	public static boolean t_Is_Enable_Yijia = true;
	// 里程计费使用横屏界面
	public static boolean t_Is_Dj_Dis_Landscape = false;
}
