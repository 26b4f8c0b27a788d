package com.solrevan.driverapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.solrevan.driverapp.Lib_Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as the launcher does, with the server stand-in running on this
 * machine: mvn -q test -Dtest=Start [-Dport=8080] [-Dseconds=5]. It starts the launcher activity,
 * runs the main looper and starts each screen the app asks for; a port is saved as the server
 * setting, as ConfigActivity saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written before the launcher starts, so the first screen already reads the port.
		if (System.getProperty("port") != null) {
			app.getSharedPreferences("dj_driver", 0).edit()
					.putString(Lib_Constants.SP_STR_CONFIG_PORT, System.getProperty("port")).commit();
		}
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Wall-clock run time, five seconds unless -Dseconds is given; -Dseconds=5 gives 1000 * 5
		// = 5000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 5);
		while (System.currentTimeMillis() < end) {
			if (next != null) {
				Activity screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("screen: " + screen.getLocalClassName());
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			// Each started intent is handed out once, so a screen is built only once; null means
			// nothing new was started in this pass.
			next = shadowOf(app).getNextStartedActivity();
		}
	}
}
