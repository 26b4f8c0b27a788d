/*
 * Shows a dialog naming the new version: its update button opens the package address with
 * ACTION_VIEW in whatever app handles it, and the other button only closes the dialog.
 */
package com.solrevan.driverapp.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solrevan.driverapp.model.VersionInfo;

/**
 * Offers a newer version: a dialog whose update button opens the package's download address.
 */
public class NewVersionUtil {

	Context context;

	public NewVersionUtil(Context context) {
		this.context = context;
	}

	public void doNewVersionUpdate(final VersionInfo info) {
		new AlertDialog.Builder(context)
				.setTitle("软件更新")
				.setMessage("发现新版本 " + info.getVer() + ", 是否更新?")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl()));
						// Needed because context may be any Context, and starting an activity from
						// outside an activity requires a new task.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				})
				.setNegativeButton("暂不更新", null)
				.show();
	}
}
