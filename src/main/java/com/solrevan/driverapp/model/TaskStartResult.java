package com.solrevan.driverapp.model;

/**
 * Reply to starting a drive: result "1" means the order was cancelled; starttime is the server's
 * start time ("yyyy-MM-dd HH:mm:ss").
 */
public class TaskStartResult {

	/**
	 * Both fields stay null when the reply does not carry them.
	 */
	String result, starttime;

	public String getResult() {
		return result;
	}

	public String getStarttime() {
		return starttime;
	}
}
