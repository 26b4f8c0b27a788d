package com.solrevan.driverapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.solrevan.driverapp.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DriverServer;

/**
 * Runs each test against a fresh stand-in server on this machine, with the app's server setting
 * pointed at it as ConfigActivity stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * A fresh server is started before and stopped after every test, so one test's changes to its
	 * state never reach the next.
	 */
	protected DriverServer server;
	protected Context app;
	protected SharedPreferences sp;

	@Before
	public void startServer() throws Exception {
		// With port 0 the port is only known once the server runs, so it is read back with
		// getPort() below.
		server = DriverServer.start(0);
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the server address is stored before any screen in the
		// test reads it.
		sp.edit().putString(Lib_Constants.SP_STR_CONFIG_IP, "127.0.0.1")
				.putString(Lib_Constants.SP_STR_CONFIG_PORT, String.valueOf(server.getPort()))
				.commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The session values that LoginActivity stores after a successful login. */
	protected void loggedInAs(String driverBh) {
		sp.edit().putString("sp_driverbh", driverBh).putBoolean("sp_is_login", true).commit();
	}

	/** Types the account and password on the login screen and taps login. */
	protected LoginActivity login(String bh, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_activity_login_account)).setText(bh);
		((EditText) a.findViewById(R.id.et_activity_login_pwd)).setText(pwd);
		a.findViewById(R.id.btn_activity_login_login).performClick();
		return a;
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks talk to the server;
	 * each turn moves the paused clock on a little, so messages posted with a delay arrive.
	 */
	protected void waitFor(BooleanSupplier condition) {
		// The deadline uses the wall clock because the server and background tasks run on real
		// threads, which the paused looper clock does not measure.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// One turn is 20 ms of looper time plus 20 ms of real sleep. Ten seconds allow about
			// 250 turns, so the looper clock moves on by at most about 5 s.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs whatever the last turn posted without delay, so the caller's asserts see its
		// effects.
		ShadowLooper.idleMainLooper();
	}
}
