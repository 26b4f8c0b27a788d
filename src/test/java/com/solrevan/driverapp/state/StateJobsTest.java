/*
 * Robolectric tests of the state tab, location handling, the DogService heartbeat and the push and
 * phone broadcast receivers, each started from MainActivity the way the app opens them. session
 * clears static fields kept by LocationClientManager, PhoneStateReceiver and MyReceiver, turns GPS
 * on and stores a logged-in 1001 session, so each test starts from the same state. Tests that open
 * the main screen go through stateTab, which keeps the controller in main; endProcess destroys it
 * and cancels DogService's timer when a test created them. mainThreadWaitsForServer checks whether
 * a step blocks the main thread inside CustomerHttpClient.post while the server is held back.
 */
package com.solrevan.driverapp.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.Began;
import com.solrevan.driverapp.activity.MainActivity;
import com.solrevan.driverapp.activity.MyCommentActivity;
import com.solrevan.driverapp.activity.MyInComeActivity;
import com.solrevan.driverapp.activity.NoticeActivity;
import com.solrevan.driverapp.activity.RecOrderActivity;
import com.solrevan.driverapp.activity.StateActivity;
import com.solrevan.driverapp.activity.TransLog1Activity;
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.receiver.PhoneStateReceiver;
import com.solrevan.driverapp.service.DogService;
import com.solrevan.driverapp.start.RealTabs;
import com.solrevan.driverapp.util.LocationClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.State;

/** The state tab, location, heartbeat and push, run from the main screen as the app starts them. */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tab.class,
		RealTabs.Manager.class })
public class StateJobsTest extends AppTestBase {

	// Used both to enable the GPS provider and to feed simulated fixes.
	private LocationManager lm;
	// Set only by stateTab; null in tests that never open the main screen, which endProcess relies
	// on.
	private ActivityController<MainActivity> main;
	// Set only by heartbeatSendsPositionAndPollsForOrders; endProcess cancels its timer so no
	// beats keep going after that test.
	private DogService dog;

	@Before
	public void session() {
		// static state the app keeps per process; each test is a new process here
		ReflectionHelpers.setStaticField(LocationClientManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "tools", null);
		MyReceiver.orderList = null;
		lm = app.getSystemService(LocationManager.class);
		// GPS is enabled before any activity or location client is created in the test.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		loggedInAs("1001");
		// what LoginActivity stores for 1001
		sp.edit().putString("str_username", "王师傅").putInt("int_driverlevel", 8)
				.putString("sp_str_avatarurl", "/upload/driver/1001.png").commit();
	}

	@After
	public void endProcess() {
		// Running pause, stop and destroy puts the main screen and its tabs through their teardown
		// before the next test.
		if (main != null) {
			main.pause().stop().destroy();
		}
		// The service's private field named "timer" must hold a java.util.Timer, or this cast
		// fails in teardown.
		if (dog != null) {
			((Timer) ReflectionHelpers.getField(dog, "timer")).cancel();
		}
	}

	private StateActivity stateTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The cast holds because MainActivity opens on the StateActivity tab, as StartJobsTest
		// checks.
		return (StateActivity) main.get().getCurrentActivity();
	}

	// Builds a GPS fix with 5 m accuracy, stamped with the wall clock and with Robolectric's
	// SystemClock; after ShadowSystemClock.advanceBy(21 s) the next fix made here is stamped 21 s
	// later.
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** the fix GpsLocationManager keeps (MyApplication has no getter for it) */
	private static Location gpsFix() {
		// The field is private, so it is read by reflection; the generic return is inferred as
		// Location.
		return ReflectionHelpers.getField(MyApplication.getInstance(), "location");
	}

	private String text(StateActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Runs the step while the stand-in holds back its answers (for 1 s); true if the main thread waited in a request. */
	private boolean mainThreadWaitsForServer(Runnable step) throws InterruptedException {
		// The helper thread takes the server state's monitor and counts down the latch; held.await
		// makes the step start only once the monitor is taken. While held, any code synchronizing
		// on that state object waits. Every 20 ms, for at most 50 rounds (about 1 s), it samples
		// the calling thread's stack for CustomerHttpClient.post and stops early once seen. join
		// waits until the monitor is released before the result is read.
		Thread ui = Thread.currentThread();
		AtomicBoolean waited = new AtomicBoolean();
		CountDownLatch held = new CountDownLatch(1);
		Thread slowServer = new Thread(() -> {
			synchronized (server.getState()) {
				held.countDown();
				for (int i = 0; i < 50 && !waited.get(); i++) {
					waited.set(Arrays.toString(ui.getStackTrace()).contains("CustomerHttpClient.post"));
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// An interrupt ends the sampling early, and the answer is whatever was
						// seen so far.
						return;
					}
				}
			}
		});
		slowServer.start();
		held.await();
		step.run();
		slowServer.join();
		return waited.get();
	}

	@Test
	public void stateTabShowsDriverFiguresAndOpensItsRows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StateActivity s = stateTab();
		assertEquals("王师傅", text(s, R.id.tv_activity_main_name));
		// The level 8 stored in session is displayed as a rating of 4.0.
		assertEquals(4.0f, ((RatingBar) s.findViewById(R.id.rating_activity_state)).getRating(), 0);
		// the figures come from the income request, which runs off the main thread
		waitFor(() -> "500.0".equals(text(s, R.id.tv_activity_state_balance)));
		assertEquals("79.2", text(s, R.id.tv_activity_state_income_yestoday));
		ImageView avatar = s.findViewById(R.id.img_activity_state_avatar);
		// The avatar is fetched from the stored avatar URL; a 48-pixel-wide bitmap marks the
		// server's image as loaded.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);

		// The balance is changed only on the server, so 620.0 can appear only if the refresh
		// button makes a new request.
		server.getState().driver("1001").balance = 620;
		s.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		waitFor(() -> "刷新完成!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("620.0", text(s, R.id.tv_activity_state_balance));

		// Rows 2 and 3 open the same MyInComeActivity and differ only by the "title" extra; the
		// work-info row sends no title, hence null.
		int[] rows = { R.id.rlay_activity_state_1, R.id.rlay_activity_state_2, R.id.rlay_activity_state_3,
				R.id.rlay_activity_state_workinfo };
		Class<?>[] opens = { TransLog1Activity.class, MyInComeActivity.class, MyInComeActivity.class,
				MyCommentActivity.class };
		String[] titles = { "余额", "昨日收入", "本月收入", null };
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			Intent it = shadowOf(s).getNextStartedActivity();
			assertEquals(opens[i].getName(), it.getComponent().getClassName());
			assertEquals(titles[i], it.getStringExtra("title"));
		}
	}

	@Test
	public void incomeAndQuitLeaveTheMainThreadFreeWhileTheServerIsSlow() throws Exception {
		server.getState().driver("1001").loginImei = "1001";
		// A one-element array lets the lambda hand the built tab back to the test.
		StateActivity[] s = new StateActivity[1];
		// Opening the tab starts the income request; it must not run on the main thread while the
		// server is held.
		assertFalse(mainThreadWaitsForServer(() -> s[0] = stateTab()));
		waitFor(() -> "500.0".equals(text(s[0], R.id.tv_activity_state_balance)));

		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button is fetched before the timed step, so only the click and the looper
		// work that follows fall inside it.
		Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(mainThreadWaitsForServer(() -> {
			ok.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		// The logout still reaches the server once it stops holding back, clearing loginImei.
		waitFor(() -> "".equals(server.getState().driver("1001").loginImei));
	}

	@Test
	public void offlineSoundPausesBetweenPlaysWithoutHoldingTheMainThread() {
		// Clearing the player makes the offline broadcast create a new one.
		MyApplication.disPlayer = null;
		// Every media source reports a 500 ms length with no preparing delay, so a play ends after
		// 500 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		stateTab();
		// The offline broadcast is what starts the sound; idling the looper lets the receiver run.
		app.sendBroadcast(new Intent("android.intent.action.UN_ONLINE"));
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = MyApplication.disPlayer;
		for (int play = 0; play < 4; play++) {
			assertTrue(player.isPlaying());
			// 500 ms plays the sound to its end, then the next 1000 ms runs the pause queued on
			// the looper, which restarts it for the next round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// the sound has ended; the one-second pause runs on the looper, not in the callback
			assertFalse(player.isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		// the fourth restart ends the sound
		assertNull(MyApplication.disPlayer);
	}

	@Test
	public void backToCityButtonSwitchesByItsLabelAndPushBoxStopsAndRestartsPush() {
		StateActivity s = stateTab();
		Button btn = s.findViewById(R.id.btn_activity_state_backtocity);
		// The button's label decides the action: "返程" starts the return trip and "结束返程" ends it.
		btn.performClick();
		waitFor(() -> "结束返程".equals(btn.getText().toString()));
		// Starting the return sets sameDes on the server, shows the backcity button and stores
		// sp_is_backtocity as true; ending clears both flags.
		assertTrue(server.getState().driver("1001").sameDes);
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_activity_state_backcity).getVisibility());
		assertTrue(sp.getBoolean("sp_is_backtocity", false));
		btn.performClick();
		waitFor(() -> "返程".equals(btn.getText().toString()));
		assertFalse(server.getState().driver("1001").sameDes);
		assertFalse(sp.getBoolean("sp_is_backtocity", true));

		// Unticking stops push and ticking resumes it.
		CheckBox push = s.findViewById(R.id.cbox_activity_state_jpush);
		push.setChecked(false);
		assertTrue(JPushInterface.isPushStopped(app));
		push.setChecked(true);
		assertFalse(JPushInterface.isPushStopped(app));
		// JPushInterface.setAlias as shown stores the alias only while an active network is
		// connected, so this check also depends on Robolectric reporting a connected network.
		assertEquals("driver_1001", JPushInterface.getAlias(app));
		assertEquals("极光推送  重置成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationKeepsTheNewestValidFixInTheApplication() {
		stateTab();
		shadowOf(lm).simulateLocation(fix(30.25, 120.17));
		waitFor(() -> MyApplication.getInstance().getBdLocation() != null);
		assertEquals(30.25, MyApplication.getInstance().getBdLocation().getLatitude(), 1e-9);
		// The latitude is stored as an int of degrees times 1,000,000: 30.25 gives 30250000.
		assertEquals(30250000, sp.getInt("sp_locdata_latitude", 0));
		// The same fix also reaches the field read by gpsFix.
		assertEquals(120.17, gpsFix().getLongitude(), 1e-9);

		// a fix outside the country, past the 20 s scan span, is dropped by both
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
		shadowOf(lm).simulateLocation(fix(51.5, -0.12));
		// Idling the main looper makes sure any handling of the dropped fix has already run before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30.25, MyApplication.getInstance().getBdLocation().getLatitude(), 1e-9);
		assertEquals(30.25, gpsFix().getLatitude(), 1e-9);
	}

	@Test
	public void heartbeatSendsPositionAndPollsForOrders() {
		// An order is queued for 1001 before the tab opens, so the heartbeat's poll finds it.
		server.dispatch("O1002", "1001");
		StateActivity s = stateTab();
		// The heartbeat sends the position held in the application, so it is set before the
		// service starts.
		MyApplication.getInstance().setBdLocation(new BDLocation(fix(30.26, 120.18)));
		// The service is built from the intent the state tab started, so this also checks that the
		// tab starts DogService.
		dog = Robolectric.buildService(DogService.class, shadowOf(s).getNextStartedService()).create().startCommand(0, 1).get();
		State.Driver d = server.getState().driver("1001");
		// gpsTime set on the driver marks the first beat reaching the server.
		waitFor(() -> d.gpsTime != null);
		assertEquals(30.26, d.lat, 1e-9);
		assertEquals(120.18, d.lon, 1e-9);
		assertEquals("GPS", d.gpsValid);
		// the answer: the online broadcast turns the state tab online; the polled order opens its screen
		View online = s.findViewById(R.id.btn_activity_state_online);
		// The online state is read from the resource the button's background was created from.
		waitFor(() -> shadowOf(online.getBackground()).getCreatedFromResId() == R.drawable.ic_online);
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent rec = shadowOf(s).getNextStartedActivity();
		assertEquals(RecOrderActivity.class.getName(), rec.getComponent().getClassName());
		// The polled order's id is passed to RecOrderActivity as "orderid".
		assertEquals("O1002", rec.getStringExtra("orderid"));
	}

	@Test
	public void destroyedHeartbeatServiceSendsNothingMore() throws Exception {
		MyApplication.getInstance().setBdLocation(new BDLocation(fix(30.26, 120.18)));
		// The service is destroyed immediately after create, without any screen opened.
		Robolectric.buildService(DogService.class).create().destroy();
		Thread.sleep(2500); // past the first beat, due 1 s after creation
		assertNull(server.getState().driver("1001").gpsTime);
	}

	@Test
	public void pushNotificationRaisesUnreadCountAndOpeningShowsNotices() {
		StateActivity s = stateTab();
		View badge = s.getWindow().getContainer().findViewById(R.id.tv_notice_count);
		assertEquals(View.GONE, badge.getVisibility());
		// deliver returns false when push is stopped or never registered, so true here shows the
		// app registered push at start.
		assertTrue(JPushInterface.deliver(app, JPushInterface.ACTION_NOTIFICATION_RECEIVED, new Bundle()));
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// One received notification raises the unread count by one and shows the badge on the main
		// screen's tab bar, reached through the parent window.
		assertEquals(1, sp.getInt("int_unread_notice", 0));

		// Opening a notification while logged in shows NoticeActivity; with sp_is_login false the
		// same open goes to Began instead.
		JPushInterface.deliver(app, JPushInterface.ACTION_NOTIFICATION_OPENED, new Bundle());
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(NoticeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		sp.edit().putBoolean("sp_is_login", false).commit();
		JPushInterface.deliver(app, JPushInterface.ACTION_NOTIFICATION_OPENED, new Bundle());
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(Began.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkBackRestartsStoppedPushOnlyWhenLoggedIn() {
		// Push is stopped and the session marked logged out before the first connectivity change.
		JPushInterface.stopPush(app);
		sp.edit().putBoolean("sp_is_login", false).commit();
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		// A network return while logged out leaves push stopped.
		assertTrue(JPushInterface.isPushStopped(app));
		// After logging in again, the next connectivity change resumes push and sets the alias
		// again.
		loggedInAs("1001");
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> !JPushInterface.isPushStopped(app));
		assertEquals("driver_1001", JPushInterface.getAlias(app));
	}

	@Test
	public void phoneStateKeepsWhetherACallIsOn() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// The same intent is sent twice and carries only the number, so iscalling follows the call
		// state set on the TelephonyManager shadow before each send.
		Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13900000001");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000001");
		app.sendBroadcast(phone);
		waitFor(() -> PhoneStateReceiver.iscalling);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(phone);
		waitFor(() -> !PhoneStateReceiver.iscalling);
	}
}
