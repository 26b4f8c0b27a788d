/*
 * Receives JPush broadcasts for the driver app and splits them by action. Custom messages, handled
 * only while the shared login flag is set, carry JSON commands that dispatch or cancel orders.
 * Dispatched orders collect in a static list that survives across broadcasts and is used to drop
 * duplicates and to decide whether to open the accept screen at once. Notification arrivals bump
 * an unread counter in shared storage and announce it by broadcast, and opening a notification
 * leads to the notice screen or the start screen depending on login.
 */
package com.solrevan.driverapp.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import cn.jpush.android.api.JPushInterface;

import com.solrevan.driverapp.activity.Began;
import com.solrevan.driverapp.activity.MainActivity;
import com.solrevan.driverapp.activity.NoticeActivity;
import com.solrevan.driverapp.activity.RecOrderActivity;
import com.solrevan.driverapp.model.Order;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	private UtilTools tools;
	/**
	 * Static queue of dispatched orders. It stays null until the first dispatch and is read by
	 * hasExists and the empty-queue check in handleMessage.
	 */
	public static List<Order> orderList = null;

	/**
	 * Replaced on every wakeLock call, so it holds only the latest keyguard lock.
	 */
	public static KeyguardManager.KeyguardLock mKeyguardLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d("debug -->>", "来自极光推送的intent.getAction()== "+intent.getAction());
		Bundle bundle = intent.getExtras();
		tools = new UtilTools(context);
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			if (tools.getBooleanFromShared("sp_is_login", false)) {
				handleMessage(context, bundle);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			// Read, add one, write back: a counter at 3 becomes 4, then listeners are told to
			// refresh.
			int tempUnReadNotice = tools.getIntFromShared("int_unread_notice", 0);
			tools.writeObjectToShared("int_unread_notice", tempUnReadNotice + 1);
			// 广播通知未读数量更新.
			Intent i = new Intent();
			i.setAction("android.intent.action.UPDATE_NOTCIE");
			context.sendBroadcast(i);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Not logged in: the start screen opens instead of the notice screen, and NEW_TASK is
			// needed because a receiver context has no task.
			if (tools.getBooleanFromShared("sp_is_login", false)) {
				// 打开自定义的Activity
				Intent it = new Intent(context, NoticeActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			} else {// 如果没有登陆
				Intent myit = new Intent(context, Began.class);
				myit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myit);
			}

		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 处理自定义消息(派单/取消订单)
	private void handleMessage(Context context, Bundle bundle) {

		// The message must be JSON with a "cmd" key. A parse error or a missing key throws, and
		// the catch below only prints it, so that push is dropped.
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		// 获取extra
		@SuppressWarnings("unused")
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			MyLog.d("debug -->>", "来自订单推送的message == "+message);
			JSONObject json = new JSONObject(message);
			String cmd = json.getString("cmd");

			if (cmd.equals("DISTRIBUTEORDER")) {
				String orderid = json.getString("orderid");
				String startadd = json.getString("startadds");
				String driverbh = json.getString("driverbh");
				// A repeated push for an order id already in the queue is ignored.
				if (hasExists(orderid)) {
					return;
				}

				if (orderList == null) {
					orderList = new ArrayList<Order>();
				}
				Order order = new Order();
				order.setOrderId(orderid);
				order.setStartAddr(startadd);
				order.setCurrentTime(System.currentTimeMillis());

				String locBh = tools.getDriverBh();
				// The accept screen opens only for this driver's number and only when nothing is
				// queued. Otherwise the order is just appended, so with one order waiting a second
				// new order adds no screen.
				if (driverbh.equals(locBh) && orderList.size() == 0) {

					wakeLock(context);

					// 待收单界面
					Intent it = new Intent(context, RecOrderActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.putExtra("flag", -1);
					it.putExtra("msg", startadd);
					it.putExtra("orderid", orderid);
					context.startActivity(it);
					// The add comes after the size check, so the check still saw the queue before
					// this order.
					orderList.add(order);

				} else {
					MyLog.d("系统已有订单，加入堆栈...");
					orderList.add(order);
				}

			} else if (cmd.equals("CANCELORDER")) {
				// The screen is woken before the driver number is compared, so a cancellation for
				// another driver also wakes it, though MainActivity is started only on a match.
				wakeLock(context);
				String orderid = json.getString("orderid");
				String driverbh = json.getString("driverbh");

				String msg = "您有一条订单被取消了.\n" + "订单号:" + orderid;
				// 跳转至主界面.
				Intent it = new Intent(context, MainActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("flag", -2);
				it.putExtra("msg", msg);
				it.putExtra("orderid", orderid);
				String locBh = tools.getDriverBh();
				if (driverbh.equals(locBh)) {
					context.startActivity(it);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void wakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The screen-on flags together with ACQUIRE_CAUSES_WAKEUP turn the display on instead of
		// only keeping it on.
		int levelAndFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
		PowerManager.WakeLock mWakelock = pm.newWakeLock(levelAndFlags, "Gank");
		// Held for the accept screen's 50 s countdown, then released by the timeout.
		mWakelock.acquire(50 * 1000);
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Disabling the keyguard lets the screen started afterwards show over the lock screen.
		mKeyguardLock = mKeyguardManager.newKeyguardLock("MainActivity");
		mKeyguardLock.disableKeyguard();
	}

	/**
	 * Linear scan by order id; a null queue means nothing is stored, so false.
	 */
	private boolean hasExists(String orderID) {
		if (orderList != null) {
			for (int i = 0; i < orderList.size(); i++) {
				Order ord = orderList.get(i);
				if (ord.getOrderId().equals(orderID)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
