/*
 * Checks in the background whether a newer app version is published and, if so, hands it to
 * NewVersionUtil. onPreExecute may show a progress dialog, doInBackground fetches a VersionInfo
 * from the update URL through NetworkTool only when a network is available, and onPostExecute
 * dismisses the dialog and compares version codes. The showProgressDialog flag also controls the
 * "already latest" toast, so a silent check shows nothing unless an update exists.
 */
package com.solrevan.driverapp.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrevan.driverapp.model.VersionInfo;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

public class UpdateTask extends AsyncTask<String, Integer, VersionInfo> {

	ProgressDialog proDialog;
	Context context;
	boolean showProgressDialog = true;
	public UpdateTask(Context context) {
		this.context = context;
	}

	/**
	 * 是否显示加载进度条
	 * @param showProgressDialog
	 */
	public void showProgressDialog(boolean showProgressDialog){
		// Call before execute(), because onPreExecute reads this flag.
		this.showProgressDialog = showProgressDialog;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(showProgressDialog){
			proDialog = new ProgressDialog(context);
			proDialog.setMessage("检测系统参数中...");
			proDialog.show();
		}
	}

	@Override
	protected VersionInfo doInBackground(String... params) {
		VersionInfo info = null;
		// Any exception yields null, which onPostExecute treats the same as being up to date.
		try {
			if(StaticTools.isNetWorkAvailable(context)){
				new UtilTools(context);
				String url = Utils.getSystemUpdateURL(context.getResources());
				info = NetworkTool.getContent(url);
			}
		} catch (Exception e) {
		}
		return info;
	}

	@Override
	protected void onPostExecute(final VersionInfo result) throws NumberFormatException {
		super.onPostExecute(result);
		if(proDialog != null){
			proDialog.dismiss();
		}
		if (result != null) {
			int verCode = UpdateTask.getVersionCode(context);
			int newCode = result.getVerCode();
			// Only a strictly greater code triggers an update: installed 12 and fetched 12 counts
			// as current.
			if (newCode > verCode) {
				/**
				 * 有新版本
				 */
				NewVersionUtil util = new NewVersionUtil(context);
				util.doNewVersionUpdate(result);
			} else { // 已是最新版本
				if (showProgressDialog)
					showToast("已是最新版本");
			}
		} else {
			if (showProgressDialog)
				showToast("已是最新版本");
		}
	}
	
	/**
	 * 获得版本号
	 */
	public static int getVersionCode(Context ctx) {
		// Stays 0 if the package lookup fails, so any positive fetched code then counts as newer.
		int versionCode = 0;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}
	
	/**
	 * 弹出Toast
	 * @param text
	 */
	public void showToast(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
