/*
 * Checks the splash screen's start-up work: it clears the stored session and local database at
 * once, and only after a one-second delay opens the login screen and finishes itself.
 */
package com.solrevan.driverapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeganTest {

	@Test
	public void splashClearsSessionAndOpensLoginAfterOneSecond() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		// Seeds a logged-in flag, a stored customer location and an existing database file, so
		// each of the three clean-up effects can be seen to happen.
		sp.edit().putBoolean("sp_is_login", true).putString("sp_guest_loc", "x").commit();
		app.openOrCreateDatabase("database_1", Context.MODE_PRIVATE, null).close();

		Began began = Robolectric.buildActivity(Began.class).setup().get();

		assertFalse(sp.getBoolean("sp_is_login", true));
		// The customer location is overwritten with the literal text "null" rather than removed,
		// so the default passed here is never what comes back.
		assertEquals("null", sp.getString("sp_guest_loc", ""));
		assertFalse(app.getDatabasePath("database_1").exists());
		// No activity has been started yet, because the jump to login is posted with a delay.
		assertNull(shadowOf(began).getNextStartedActivity());

		// Moving the paused main-looper clock on by one second delivers the delayed message that
		// starts LoginActivity.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(began).getNextStartedActivity().getComponent().getClassName());
		assertTrue(began.isFinishing());
	}
}
