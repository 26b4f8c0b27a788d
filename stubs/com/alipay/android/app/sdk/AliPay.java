// Stand-in for the payment SDK's pay entry (com.alipay.android.app.sdk.AliPay). No payment is
// ever made: every pay call answers that the payment was not completed (status 6001).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocking call made off the main thread; returns resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成,用户取消};result={}";
	}
}
