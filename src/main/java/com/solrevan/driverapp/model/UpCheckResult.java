package com.solrevan.driverapp.model;

//最新版本信息
public class UpCheckResult {

	/**
	 * Update check reply; all values are kept as strings and are not parsed here.
	 */
	String orderAndroidDriver,sysAndroidDriver,verAndroidDriverCode,verAndroidDriverName,otherAndroidDriver;

	/**
	 * @return the verAndroidDriverCode
	 */
	public String getVerAndroidDriverCode() {
		return verAndroidDriverCode;
	}

	/**
	 * @param verAndroidDriverCode the verAndroidDriverCode to set
	 */
	public void setVerAndroidDriverCode(String verAndroidDriverCode) {
		this.verAndroidDriverCode = verAndroidDriverCode;
	}

	/**
	 * @return the verAndroidDriverName
	 */
	public String getVerAndroidDriverName() {
		return verAndroidDriverName;
	}

	/**
	 * @param verAndroidDriverName the verAndroidDriverName to set
	 */
	public void setVerAndroidDriverName(String verAndroidDriverName) {
		this.verAndroidDriverName = verAndroidDriverName;
	}

	/**
	 * @return the sysAndroidDriver
	 */
	public String getSysAndroidDriver() {
		return sysAndroidDriver;
	}

	/**
	 * @param sysAndroidDriver the sysAndroidDriver to set
	 */
	public void setSysAndroidDriver(String sysAndroidDriver) {
		this.sysAndroidDriver = sysAndroidDriver;
	}

	/**
	 * @return the orderAndroidDriver
	 */
	public String getOrderAndroidDriver() {
		return orderAndroidDriver;
	}

	/**
	 * @param orderAndroidDriver the orderAndroidDriver to set
	 */
	public void setOrderAndroidDriver(String orderAndroidDriver) {
		this.orderAndroidDriver = orderAndroidDriver;
	}

	/**
	 * @return the otherAndroidDriver
	 */
	public String getOtherAndroidDriver() {
		return otherAndroidDriver;
	}

	/**
	 * @param otherAndroidDriver the otherAndroidDriver to set
	 */
	public void setOtherAndroidDriver(String otherAndroidDriver) {
		this.otherAndroidDriver = otherAndroidDriver;
	}
}
