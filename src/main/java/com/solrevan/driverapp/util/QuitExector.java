/*
 * Shows a non-cancelable progress dialog, stops StateActivity's dog service and sends a QUIT
 * command to the server on a separate thread. After a fixed one-second timer, it dismisses the
 * dialog and reports 0 to the callback, whether or not the post has finished.
 */
package com.solrevan.driverapp.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.solrevan.driverapp.activity.StateActivity;

import java.util.Timer;
import java.util.TimerTask;

public class QuitExector {

	private Context context;
	private ProgressDialog proDialog;
	
	public QuitExector(Context context) {
		this.context = context;
	}
	
	public void execQuit(String urlHttp, String driverBH, final QuitCallback callBack) {
		proDialog = new ProgressDialog(context);
		proDialog.setMessage("");
		proDialog.setCancelable(false);
		proDialog.show();
		context.stopService(StateActivity.dogService);
		
		final String cmdstr = CreateJsonCmd.createCmd("QUIT", driverBH, null, Utils.getApplicationVersion(context.getResources()));
		Runnable run = new Runnable() {
			@Override
			public void run() {
				CustomerHttpClient.post(urlHttp, cmdstr);
			}
		};
		new Thread(run).start();
		final Timer timer = new Timer();
		TimerTask exitTimerTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				proDialog.dismiss();
				callBack.onResult(0);
			}
		};
		// After 1000 ms the task runs on the Timer's own thread, not the UI thread, and cancels
		// the timer so it fires only once.
		timer.schedule(exitTimerTask, 1000);
	}
	
	public interface QuitCallback {
		void onResult(int result);
	}
}
