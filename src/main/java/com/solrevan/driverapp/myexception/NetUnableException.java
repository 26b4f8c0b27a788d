/*
 * Checked exception that only carries a detail message to Exception.
 */
package com.solrevan.driverapp.myexception;

public class NetUnableException extends Exception{

	public NetUnableException(String detailMessage) {
		super(detailMessage);
	}

}
