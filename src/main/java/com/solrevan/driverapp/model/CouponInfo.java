package com.solrevan.driverapp.model;

/**
 * QUREYCOUPON reply: result 0 valid, 1 invalid (missing: neither); price is the coupon value as text.
 */
public class CouponInfo {

	/**
	 * -1 marks a reply without a result, distinct from 0 (valid) and 1 (invalid).
	 */
	int result = -1;
	String price;

	public int getResult() {
		return result;
	}

	public String getPrice() {
		return price;
	}
}
