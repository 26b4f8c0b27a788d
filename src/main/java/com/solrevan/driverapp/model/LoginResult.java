/*
 * Serializable holder for the fields of a login reply, with plain getters and setters and no
 * logic.
 */
package com.solrevan.driverapp.model;

import java.io.Serializable;

public class LoginResult implements Serializable {

	private static final long serialVersionUID = 1L;
	String cmd;
	String drivername;
	String driverphotourl;
	String result;
	/**
	 * These three start with "5", "0" and "0" and keep those values unless a setter overwrites
	 * them, including with null.
	 */
	String driverLevel = "5", noticeCount = "0", isNewOrder = "0";

	public String getDriverLevel() {
		return driverLevel;
	}

	public void setDriverLevel(String driverLevel) {
		this.driverLevel = driverLevel;
	}

	public String getNoticeCount() {
		return noticeCount;
	}

	public void setNoticeCount(String noticeCount) {
		this.noticeCount = noticeCount;
	}

	public String getIsNewOrder() {
		return isNewOrder;
	}

	public void setIsNewOrder(String isNewOrder) {
		this.isNewOrder = isNewOrder;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getDrivername() {
		return drivername;
	}

	public void setDrivername(String drivername) {
		this.drivername = drivername;
	}

	public String getDriverphotourl() {
		return driverphotourl;
	}

	public void setDriverphotourl(String driverphotourl) {
		this.driverphotourl = driverphotourl;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
