/*
 * An AsyncTask base class that shows a progress dialog from onPreExecute until onPostExecute. Its
 * doInBackground returns null, so subclasses override it to do the work.
 */
package com.solrevan.driverapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class BaseTask<T, V, R> extends AsyncTask<Void, Integer, R> {
	public Context context;
	String defaultMessage = "加载中...";
	ProgressDialog proDialog;

	protected BaseTask(Context context) {
		this.context = context;
	}
	protected BaseTask(Context context, String message) {
		this.context = context;
		this.defaultMessage = message;
	}
	
	/**
	 * This only takes effect if called before execute, because the message is read in
	 * onPreExecute.
	 */
	public void setMessage(String message) {
		this.defaultMessage = message;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		proDialog = new ProgressDialog(context);
		proDialog.setMessage(defaultMessage);
		proDialog.show();
	}
	
	@Override
	protected R doInBackground(Void... p) {
		return null;
	}
	
	@Override
	protected void onPostExecute(R result) {
		super.onPostExecute(result);
		// The null check covers onPostExecute being reached without onPreExecute having built the
		// dialog.
		if (proDialog != null)
			proDialog.dismiss();
	}
}
