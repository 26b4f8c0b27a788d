package com.solrevan.driverapp.model;

/**
 * Settlement type change of an order: card (member card or phone), its password, and the
 * EnumJiesuanType code.
 */
public class TypeChangeInfo {

	String orderid, card, password;
	/**
	 * jiesuanType is 0 until setJiesuanType is called. card and password stay null until set.
	 */
	int jiesuanType;

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getJiesuanType() {
		return jiesuanType;
	}

	public void setJiesuanType(int jiesuanType) {
		this.jiesuanType = jiesuanType;
	}
}
