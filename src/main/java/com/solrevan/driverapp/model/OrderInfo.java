/*
 * Serializable record of one order's customer, addresses, fees, timing and billing settings,
 * mostly held in public fields, plus a list of drivers who share the destination. Only
 * getUser_type and hasSameDesDrivers contain logic; the other methods are plain accessors.
 */
package com.solrevan.driverapp.model;

import com.solrevan.driverapp.util.MyLog;

import java.io.Serializable;
import java.util.List;

public class OrderInfo implements Serializable {

	private static final long serialVersionUID = 4726869863423606524L;
	public String orderid;
	public String card;
	public String daijiatime;
	public String tel;
	public String contact; // 联系人
	public String startaddress;
	public String endaddress;
	public int status; // 状态

	public double yjamount = 0;
	public double distacne = 0;
	public double djPrice = 0;
	public double waitPrice = 0;
	public double amount = 0;
	public int waitTimeInMillis; // 等待时间

	public int djTimeInMissis;
	public String plate_num; // 车牌
	public String remark; // 备注
	
	public String startTime; //司机发起计费时间
	
	public String plate; //车牌号码
	/**
	 * Starts as an empty string rather than null, as driver_bh does.
	 */
	public String endTime = "";
	
	public String startLonLat; //记录出发位置
	
	public String companyClientName;//公司客户名字
	/**********酒店使用开台时间***********/
	public int useStartTime = 1;
	public int getuseStartTime() {
		return useStartTime;
	}
	public void setuseStartTime(int start_time) {
		useStartTime = start_time;
	}

	public String yuyueTel; // 预约电话
	public int user_type; //客户类型 0挂账 1会员 2非会员 3挂账 4酒店
	private String driver_bh = "";   //司机编号

	//结算模式
	public int settlemode;
	
	//计价模式
	public int billingmode;
	
	public String getDriver_bh() {
		return driver_bh;
	}

	public void setDriver_bh(String driver_bh) {
		this.driver_bh = driver_bh;
	}

	public String getUser_type() {
		// Logs the raw code on every call, then maps it to a label; 0 and 3 give the same label,
		// and codes outside 0 to 4 give the unknown-type label.
		MyLog.d("debug -->>", "**OrderInfo.java getUser_type .. " + user_type);
		return user_type == 0 ? "挂账" : user_type == 1 ? "会员" : user_type == 2 ? "非会员" : 
			user_type == 3 ? "挂账" : user_type == 4 ? "酒店" : "未知客户类型";
	}
	
	/**
	 * A non-static inner class, so each instance holds a reference to its enclosing OrderInfo, and
	 * serializing it serializes that OrderInfo too.
	 */
	public class SameDesDrivers implements Serializable{

		private static final long serialVersionUID = -2978360939772623742L;
		public String name;
		public String registTel; 
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getRegistTel() {
			return registTel;
		}
		public void setRegistTel(String registTel) {
			this.registTel = registTel;
		}
		
	}

	public boolean hasSameDesDrivers(){
		
		// Returns false for both a null list and an empty one.
		return  sameDesDrivers == null ? false : (sameDesDrivers.size() == 0 ? false : true);
	}
	
	public List<SameDesDrivers> sameDesDrivers; //与目的地相同的司机
	public List<SameDesDrivers> getSameDesDrivers() {
		return sameDesDrivers;
	}

	public void setSameDesDrivers(List<SameDesDrivers> sameDesDrivers) {
		this.sameDesDrivers = sameDesDrivers;
	}

}
