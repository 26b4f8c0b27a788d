package com.solrevan.driverapp.model;

/**
 * Values of a new order sent with NEWORDER; a null addr is filled from the current location.
 */
public class CreateOrderCondition {

	/**
	 * Every field stays null until its setter is called. An addr left unset means the current
	 * location is used.
	 */
	String name, tel, plate, plNum, addr, driverBh;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getPlNum() {
		return plNum;
	}

	public void setPlNum(String plNum) {
		this.plNum = plNum;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getDriverBh() {
		return driverBh;
	}

	public void setDriverBh(String driverBh) {
		this.driverBh = driverBh;
	}
}
