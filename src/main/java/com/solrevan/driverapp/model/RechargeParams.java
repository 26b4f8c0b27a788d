/*
 * Serializable set of values for a recharge request: account, driver, client phone, version and
 * amount, with getters and setters.
 */
package com.solrevan.driverapp.model;

import java.io.Serializable;

public class RechargeParams implements Serializable{

	private static final long serialVersionUID = 1L;
	
	String accountNum,driverBh,clientTel,ver;
	
	
	double amount;
	/**
	 * Fixed at 1 with no setter, so getType always returns 1.
	 */
	final int type = 1; 
	
	
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getClientTel() {
		return clientTel;
	}
	public void setClientTel(String clientTel) {
		this.clientTel = clientTel;
	}
	public String getAccountNum() {
		return accountNum;
	}
	public void setAccountNum(String accountNum) {
		this.accountNum = accountNum;
	}

	public String getDriverBh() {
		return driverBh;
	}
	public void setDriverBh(String driverBh) {
		this.driverBh = driverBh;
	}

	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public int getType() {
		return type;
	}

}
