package com.solrevan.driverapp.update;

import com.google.gson.Gson;
import com.solrevan.driverapp.model.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the server's version file.
 */
public class NetworkTool {

	/** Fetches the text at url over HTTP GET (UTF-8); throws when the server answers other than 200. */
	public static String getText(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each give up after 10 seconds with an exception.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The connection is released whether the read succeeds or throws.
			conn.disconnect();
		}
	}

	/** The version file is a JSON object such as {"verCode":12,"ver":"1.2","apkUrl":"http://..."}. */
	public static VersionInfo getContent(String url) throws IOException {
		// Gson returns null for an empty body and throws an unchecked exception for text that is
		// not JSON.
		return new Gson().fromJson(getText(url), VersionInfo.class);
	}
}
