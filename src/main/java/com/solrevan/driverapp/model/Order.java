/*
 * Plain holder for an order's ID, pickup address and a display time stored as a long, with getters
 * and setters only.
 */
package com.solrevan.driverapp.model;

public class Order {
	
	String orderId, 	//订单号
	startAddr; 			//上车点
	long currentTime; 	//显示时间
	
	//获得订单唯一编号
	public String getOrderId() {
		return orderId;
	}
	//设置订单编号
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	//获得上车点地址
	public String getStartAddr() {
		return startAddr;
	}
	//设置上车点地址
	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}
	//获得当前时间
	public long getCurrentTime() {
		return currentTime;
	}
	//设置当前时间
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

}
