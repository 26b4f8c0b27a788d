/*
 * Restarts JPush with this driver's alias after connectivity returns, but only while the login
 * flag is set and push is reported stopped. The receiver is also the alias callback: any nonzero
 * result schedules another restart after 30 seconds with itself as callback, so failures keep
 * retrying every 30 seconds until code 0 comes back. The retry uses the context and tools saved by
 * the latest onReceive.
 */
package com.solrevan.driverapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NetChangeReceiver extends BroadcastReceiver implements TagAliasCallback{

	/**
	 * Compared with the broadcast action, so other actions reaching this receiver do nothing.
	 */
	private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
	private UtilTools tools;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String myAction = intent.getAction();
		tools = new UtilTools(context);
		this.context = context;
		// Logged out: network changes are ignored and no restart is attempted.
		if(!tools.getBooleanFromShared("sp_is_login", false))	
			return;
		if (myAction.equals(connectivityAction)) {
			if (StaticTools.isNetWorkAvailable(context)) {
				if (JPushInterface.isPushStopped(context)) {
					// 极光推送已停止 网络重连后需要重新启动极光推送
					MyLog.d("检测到网络状态变化,重启极光推送...");
					Utils.restartJPush(context, Utils.getJpushSystemAlias(tools.getDriverBh()), this, true);
					MyLog.e("debug -->>", "---NetChangeReceiver onReceive："+Utils.getJpushSystemAlias(tools.getDriverBh()));
				}
			}
		}
	}
	
	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
		// Code 0 means the alias was set; any other code takes the retry path below.
		if (code == 0) {
			MyLog.d("JGPush 别名重置成功!");
		} else {
			MyLog.d("JGPush 别名设置失败, "+ "30秒后重新设定别名!");
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					// Passing this receiver as the callback again is what makes the retry repeat
					// on each failure.
					Utils.restartJPush(context, Utils.getJpushSystemAlias(tools.getDriverBh()),NetChangeReceiver.this, true);
					MyLog.e("debug -->>", "---NetChangeReceiver gotResult："+Utils.getJpushSystemAlias(tools.getDriverBh()));
				}
			};
			// Each failure makes a new Timer, cancelled by its one task so its thread ends.
			timer.schedule(task, 30000);
		}
	}
}
