/*
 * Thin wrappers over android.util.Log and System.out that emit only while MyConstants.debug is
 * true. The one-argument variants use fixed tags such as "debug -->>", while the two-argument ones
 * take the caller's tag.
 */
package com.solrevan.driverapp.util;

import android.util.Log;

import com.solrevan.driverapp.MyConstants;

public class MyLog {

	public static void d(String TAG, String msg) {
		if (MyConstants.debug) {
			Log.d(TAG, msg);
		}
	}
	
	public static void i(String msg) {
		if (MyConstants.debug) {
			Log.i("info -->>", msg);
		}
	}
	
	public static void v(String msg) {
		if (MyConstants.debug) {
			Log.v("verbose -->>", msg);
		}
	}
	
	public static void d(String msg) {
		if (MyConstants.debug) {
			Log.d("debug -->>", msg);
		}
	}

	public static void e(String msg) {
		if (MyConstants.debug) {
			Log.e("error -->>", msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (MyConstants.debug) {
			Log.e(TAG, msg);
		}
	}
	
	public static void print(String msg) {
		if (MyConstants.debug) {
			System.out.println(msg);
		}
	}
}
