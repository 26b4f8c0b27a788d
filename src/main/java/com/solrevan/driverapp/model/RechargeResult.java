package com.solrevan.driverapp.model;

/**
 * Recharge check reply: result 1 allows the payment and carries the order values to sign; 0 is
 * refused.
 */
public class RechargeResult {

	/**
	 * result defaults to 0, so a reply without it reads as refused. The other fields matter only
	 * when result is 1.
	 */
	int result;
	String partner, sellerID, privateKey, outTradeNo, subject, body, totalFee, notifyUrl;

	public int getResult() {
		return result;
	}

	public String getPartner() {
		return partner;
	}

	public String getSellerID() {
		return sellerID;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}
}
