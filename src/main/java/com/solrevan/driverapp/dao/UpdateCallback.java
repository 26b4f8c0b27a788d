/*
 * Callback that reports an integer result code together with a text message.
 */
package com.solrevan.driverapp.dao;

public interface UpdateCallback {
	public void onResult(int result, String message);
}
