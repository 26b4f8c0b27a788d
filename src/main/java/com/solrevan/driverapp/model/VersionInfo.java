package com.solrevan.driverapp.model;

/**
 * The server's version file: verCode is compared with the installed versionCode, ver is the
 * version name shown, apkUrl where the new package is downloaded; type is the app type.
 */
public class VersionInfo {

	/**
	 * verCode stays 0 when the version file omits it, so a file without it never counts as newer.
	 */
	int verCode;
	String ver, type, apkUrl;

	public int getVerCode() {
		return verCode;
	}

	public String getVer() {
		return ver;
	}

	public String getType() {
		return type;
	}

	public String getApkUrl() {
		return apkUrl;
	}
}
