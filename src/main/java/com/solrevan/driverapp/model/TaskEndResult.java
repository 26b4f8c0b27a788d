package com.solrevan.driverapp.model;

/**
 * Reply to ending a drive: result "0" ended (with endtime), "1" order cancelled, "2" already ended.
 */
public class TaskEndResult {

	/**
	 * Codes are strings, and a field missing from the reply stays null.
	 */
	String result, endtime;

	public String getResult() {
		return result;
	}

	public String getEndtime() {
		return endtime;
	}
}
