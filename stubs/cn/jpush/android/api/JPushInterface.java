// Stand-in for the push service SDK (cn.jpush.android.api.JPushInterface). No push server is
// contacted: the stopped state and the alias are kept in shared preferences, and deliver() hands a
// message to the app's receivers as the push service's broadcast would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	/** Code given to the callback when no network is up to carry the alias. */
	private static final int ERROR_NO_NETWORK = 6002;

	private static final String PREFS = "push_stub";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		register(context);
	}

	public static void register(Context context) {
		prefs(context).edit().putBoolean("registered", true).commit();
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	public static String getAlias(Context context) {
		return prefs(context).getString("alias", null);
	}

	/** Stores the alias and answers the callback: 0 when set, 6002 (no network) when offline. */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		int code = ERROR_NO_NETWORK;
		if (info != null && info.isConnected()) {
			prefs(context).edit().putString("alias", alias).commit();
			code = 0;
		}
		// The callback runs at once on the calling thread; the real SDK answers later, after
		// contacting its server.
		if (callback != null) {
			callback.gotResult(code, alias, null);
		}
	}

	/**
	 * Delivers a push to this app as a broadcast of the given action (ACTION_MESSAGE_RECEIVED
	 * with EXTRA_MESSAGE/EXTRA_EXTRA, ACTION_NOTIFICATION_RECEIVED, ...). Nothing is delivered
	 * while push is stopped or before register/init. Returns whether it was sent.
	 */
	public static boolean deliver(Context context, String action, Bundle extras) {
		if (isPushStopped(context) || !prefs(context).getBoolean("registered", false)) {
			return false;
		}
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras != null ? extras : new Bundle());
		context.sendBroadcast(intent);
		return true;
	}
}
