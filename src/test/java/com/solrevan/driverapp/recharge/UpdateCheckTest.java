/*
 * Runs UpdateTask from a bare Activity against the test server. Before each test the server's port
 * is written into the static MyConstants.system_Http_Port, and afterwards it is set back to 8080,
 * because the static outlives the test. check starts the task with or without its progress flag
 * and polls until the task has finished. Only then do the tests read the dialog or toast the task
 * left. A newer version leads to an offer whose confirm button opens the apk link. An equal or
 * unreachable version file gives the latest-version toast, but only when the progress flag is set.
 */
package com.solrevan.driverapp.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.update.UpdateTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check (UpdateTask) as LoginActivity (silent) and MoreActivity (with progress)
 * start it. The version file sits on the build's system server (R.string.ip and
 * MyConstants.system_Http_Port), here pointed at the stand-in.
 */
public class UpdateCheckTest extends AppTestBase {

	private Activity screen;

	@Before
	public void systemServerIsTheStandIn() {
		MyConstants.system_Http_Port = String.valueOf(server.getPort());
		// A plain Activity is enough as the task's context, and its shadow records any activity
		// the offer starts.
		screen = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void restorePort() {
		MyConstants.system_Http_Port = "8080";
	}

	private void check(boolean withProgress) {
		UpdateTask task = new UpdateTask(screen);
		task.showProgressDialog(withProgress);
		task.execute();
		// Polling until FINISHED makes sure the task's result step has already shown its dialog or
		// toast.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void newerVersionIsOfferedAndOpensItsDownload() {
		// A verCode of 2 makes the server's version the newer one, while ver is only the text
		// shown in the offer.
		server.getState().config.version.addProperty("verCode", 2);
		server.getState().config.version.addProperty("ver", "1.1");
		check(false);

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1, 是否更新?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click handler run before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The download link uses the same host and port as the version check, followed by a fixed
		// path.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/driverapp/APPLink/driverapp/driver.apk", open.getDataString());
	}

	@Test
	public void sameVersionSaysCurrent() {
		check(true);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void silentCheckSaysNothingAndUnreachableFileCountsAsCurrent() {
		check(false);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With no version entry the file cannot be read, and the task then treats this as an equal
		// version.
		server.getState().config.version = null;
		check(true);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}
}
