package com.solrevan.driverapp.alipay;

/**
 * Parses the pay call's answer, "resultStatus={code};memo={text};result={text}".
 */
public class Result {

	private String resultStatus, memo, result;

	public Result(String raw) {
		resultStatus = value(raw, "resultStatus");
		memo = value(raw, "memo");
		result = value(raw, "result");
	}

	private static String value(String raw, String key) {
		// A missing key, or a value with no closing brace, gives "". A value ends at its first
		// '}', so it cannot contain one.
		int start = raw == null ? -1 : raw.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = raw.indexOf('}', start);
		return end < 0 ? "" : raw.substring(start, end);
	}

	public String getResult() {
		return result;
	}

	/** Text shown after paying: the memo, or the status code when there is no memo. */
	public String getResultInfo() {
		// All three fields are never null, so length is safe here.
		if (memo.length() > 0) {
			return memo;
		}
		return "支付结果:" + resultStatus;
	}
}
