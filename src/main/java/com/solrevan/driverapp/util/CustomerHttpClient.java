/*
 * Posts form fields URL-encoded as UTF-8 with 10-second connect and read timeouts, and reads the
 * whole reply as UTF-8 text. The one-string overload puts the command in the single field content.
 * Every failure, from encoding to network to a non-200 status, is logged and returned as null, so
 * callers test for null rather than catch.
 */
package com.solrevan.driverapp.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器 POST 表单, 返回应答文本; 连接失败或应答码不是 200 时返回 null
 */
public class CustomerHttpClient {

	private static final int REQUEST_TIMEOUT = 10 * 1000;
	private static final int SO_TIMEOUT = 10 * 1000;

	// 命令放在表单字段 content 中
	public static String post(String url, String cmd) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("content", cmd);
		return post(url, form);
	}

	public static String post(String url, Map<String, String> form) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				// An ampersand goes only between pairs, so an empty map posts an empty body.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "utf-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			conn.setReadTimeout(SO_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("utf-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("utf-8");
		} catch (Exception e) {
			MyLog.e("CustomerHttpClient", "post " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and on every failure path, so no connection is left open.
				conn.disconnect();
			}
		}
	}
}
