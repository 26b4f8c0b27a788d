package com.solrevan.driverapp.myenum;

//结算方式
public enum JiesuanType {
	
	XIANJIN,//现金
	HUIYUAN,//会员
	GUAZHANG,//挂账
	/**
	 * DEFAULT is the fallback when no settlement method applies; keep it last so existing ordinals
	 * stay stable.
	 */
	DEFAULT//未定义
	
}
