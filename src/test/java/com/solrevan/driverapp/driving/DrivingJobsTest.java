/*
 * Drives the order screens end to end against the local DriverServer: fetch the current order,
 * open the screen the order list would choose, then press start, wait, resume and end while GPS
 * fixes and clock ticks are fed in. Each test reads the shown price, distance and button labels,
 * the order state the server holds, and the OrderInfo handed on to the fee screen. Ticks are
 * shortened through the advanced setting so a drive finishes in seconds. The last test calls the
 * fee calculations on the host activity directly, after currentOrder has stored the charge rules
 * they read.
 */
package com.solrevan.driverapp.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.AdvanceSettingActivity;
import com.solrevan.driverapp.activity.DJ_DisActivity;
import com.solrevan.driverapp.activity.DJ_TimeActivity;
import com.solrevan.driverapp.activity.FillFee2Activity;
import com.solrevan.driverapp.activity.FillFeeActivity;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.other.shdj27.activity.DJ_Dis_LandscapeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.State;

public class DrivingJobsTest extends OrderTestBase {

	/**
	 * The GPS provider has to be enabled, or the simulated fixes sent by fix() are not delivered
	 * to the driving screen.
	 */
	@Before
	public void gpsOnAndTenMinuteTicks() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the app's advanced setting: each clock tick counts 600 seconds, so a drive takes seconds
		sp.edit().putBoolean("sp_is_advance_setting_sec", true).putInt("sp_int_advance_setting_sec", 600).commit();
	}

	/**
	 * The landscape flag is a static field, so it is put back to portrait after each test;
	 * otherwise a later test would be routed to the landscape screen.
	 */
	@After
	public void portrait() {
		MyConstants.t_Is_Dj_Dis_Landscape = false;
	}

	@Test
	public void distanceDriveCountsMileageAndWaitingThenOpensFeeScreen() {
		// An ordinary order with the default charge rules goes to the distance-priced screen, as
		// the next assertion checks.
		OrderInfo order = currentOrder();
		Intent intent = drivingIntent(order);
		assertEquals(DJ_DisActivity.class.getName(), intent.getComponent().getClassName());
		Activity dj = Robolectric.buildActivity(DJ_DisActivity.class, intent).setup().get();
		click(dj, R.id.btn_include_topbar_navi_1); // the order's details
		// The details popup shows the customer's phone number from the fetched order.
		assertEquals("13800000001", text(popup().getContentView(), R.id.tv_pop_dialog_style3_tel));
		popup().dismiss();
		// A first fix before starting gives the screen a position to measure from.
		fix(30.28, 120.16);

		click(dj, R.id.btn_activity_dj_start);
		// Starting asks for confirmation in a popup; nothing goes to the server until its positive
		// button is pressed.
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		// The button's label changes only after the server has answered the start request, so this
		// waits on that background round trip.
		waitFor(() -> "结束代驾".equals(text(dj, R.id.btn_activity_dj_start)));
		State.Order o = server.getState().order("O1001");
		// Status 3 is the value the server records for an order whose drive has started.
		assertEquals(3, o.status);
		assertEquals("29", text(dj, R.id.tv_activity_dj_price)); // member base fee

		fix(30.289, 120.16);
		nextTick(dj, R.id.ts_activity_dj_used_min);
		fix(30.397, 120.16); // 12 km north in ten minutes
		// The distance shown is rounded to one decimal place.
		assertEquals("12.4", text(dj, R.id.tv_activity_dj_distance));
		assertEquals("44", text(dj, R.id.tv_activity_dj_price)); // 29 + 15 for the started 5 km over 10

		click(dj, R.id.btn_activity_dj_wait);
		// The wait command is sent in the background; the server's first-wait time being set shows
		// that it arrived.
		waitFor(() -> server.getState().order("O1001").firstwait != null);
		assertEquals("继续代驾", text(dj, R.id.btn_activity_dj_start));
		nextTick(dj, R.id.ts_activity_dj_wait_min);
		fix(30.45, 120.16); // moved while waiting: not billed

		click(dj, R.id.btn_activity_dj_start); // go on driving
		nextTick(dj, R.id.ts_activity_dj_used_min);
		fix(30.4505, 120.16); // 55 m from where the wait ended
		// The same button ends the drive when pressed a second time after resuming, again behind a
		// confirmation popup.
		click(dj, R.id.btn_activity_dj_start); // end
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		// Ending starts FillFeeActivity with the finished order as the "OrderInfo" extra.
		Intent fee = shadowOf(dj).getNextStartedActivity();
		assertEquals(FillFeeActivity.class.getName(), fee.getComponent().getClassName());
		OrderInfo ended = (OrderInfo) fee.getSerializableExtra("OrderInfo");
		assertEquals(12.4, ended.distacne, 0);
		assertEquals(44, ended.djPrice, 0);
		// Each tick counts 600 under the advanced setting, so one tick while waiting and one while
		// driving put both totals at 600 or more.
		assertTrue(ended.waitTimeInMillis >= 600 && ended.djTimeInMissis >= 600);
		assertTrue(dj.isFinishing());
	}

	@Test
	public void landscapeDriveResumesAfterRestartAndEndsOnServer() {
		MyConstants.t_Is_Dj_Dis_Landscape = true;
		// The server's field selects the billing rule; the test then gives the screen an order
		// with no end time.
		server.getState().order("O1001").useStartTime = 2; // billed from the server's end time
		OrderInfo order = currentOrder();
		order.endTime = null; // no end time yet, as a reply with "endTime": null gives
		Intent intent = drivingIntent(order);
		assertEquals(DJ_Dis_LandscapeActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<DJ_Dis_LandscapeActivity> first = Robolectric.buildActivity(DJ_Dis_LandscapeActivity.class, intent).setup();
		// The controller is kept so the screen can be destroyed part-way through and a new one
		// built, as after a restart.
		Activity dj = first.get();
		click(dj, R.id.btn_activity_dj_start);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		waitFor(() -> "结束代驾".equals(text(dj, R.id.btn_activity_dj_start)));
		fix(30.28, 120.16);
		nextTick(dj, R.id.ts_activity_dj_used_min);
		fix(30.388, 120.16);
		// With billing taken from a server end time that does not exist yet, the running price
		// stays 0; the ended order below carries 44.
		assertEquals("0", text(dj, R.id.tv_activity_dj_price));
		nextTick(dj, R.id.ts_activity_dj_used_min); // saved
		// Destroying the first screen mid-drive leaves only what it saved for the next screen to
		// restore.
		first.pause().stop().destroy();

		// A freshly fetched order opens a new landscape screen, which finds the saved drive and
		// restores it.
		Activity again = Robolectric.buildActivity(DJ_Dis_LandscapeActivity.class, drivingIntent(currentOrder())).setup().get();
		ShadowLooper.idleMainLooper();
		// The restore shows a toast; idling the looper first lets the posted restore run.
		assertEquals("数据已恢复...", toast());
		assertEquals("结束代驾", text(again, R.id.btn_activity_dj_start));
		// The 12.4 km driven before the restart is carried over.
		assertEquals("12.4", text(again, R.id.tv_activity_dj_distance));

		click(again, R.id.btn_activity_dj_start);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		// Ending waits for the server's end reply, which finishes the activity, so the test waits
		// on that rather than on a started intent.
		waitFor(again::isFinishing);
		assertNotNull(server.getState().order("O1001").endtime);
		OrderInfo ended = (OrderInfo) shadowOf(again).getNextStartedActivity().getSerializableExtra("OrderInfo");
		// The end time the server set is copied into the order handed to the fee screen.
		assertEquals(server.getState().order("O1001").endtime, ended.endTime);
		assertEquals(44, ended.djPrice, 0);
	}

	@Test
	public void timeDriveCountsDrivingTimeThenOpensFeeScreen() {
		// User type 4 routes the order to the time-priced screen checked below.
		server.getState().order("O1001").user_type = 4; // hotel customer: priced by time
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media player the screen creates is captured so that their states can be checked
		// once the drive is over.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the start sound lasts past the end
		Intent intent = drivingIntent(currentOrder());
		assertEquals(DJ_TimeActivity.class.getName(), intent.getComponent().getClassName());
		Activity dj = Robolectric.buildActivity(DJ_TimeActivity.class, intent).setup().get();
		click(dj, R.id.btn_activity_dj_start);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		waitFor(() -> "结束代驾".equals(text(dj, R.id.btn_activity_dj_start)));
		assertEquals(3, server.getState().order("O1001").status);
		nextTick(dj, R.id.ts_activity_dj_used_sec);
		// The price unit on this screen is time: a single tick already shows the base price.
		assertEquals("50", text(dj, R.id.tv_activity_dj_price)); // first started minute of the 30-minute base

		click(dj, R.id.btn_activity_dj_wait);
		waitFor(() -> server.getState().order("O1001").firstwait != null);
		nextTick(dj, R.id.ts_activity_dj_wait_sec);
		// The first press resumes driving after the wait, and the second press asks to end it.
		click(dj, R.id.btn_activity_dj_start);
		click(dj, R.id.btn_activity_dj_start);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		Intent fee = shadowOf(dj).getNextStartedActivity();
		// Time-priced orders go to FillFee2Activity instead of FillFeeActivity.
		assertEquals(FillFee2Activity.class.getName(), fee.getComponent().getClassName());
		OrderInfo ended = (OrderInfo) fee.getSerializableExtra("OrderInfo");
		assertEquals(50, ended.djPrice, 0);
		assertTrue(ended.djTimeInMissis >= 1 && ended.waitTimeInMillis >= 1);
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES); // both sounds played out and released
		// Each captured player must be idle or released once both sounds have run out, so none is
		// left holding resources.
		assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.IDLE || p.getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void timeDriveBilledFromTheServerEndTimeResumesAfterRestart() {
		State.Order o = server.getState().order("O1001");
		// A time-priced order billed from the server's end time, combining the settings of the two
		// tests above.
		o.user_type = 4;
		o.useStartTime = 2;
		OrderInfo order = currentOrder();
		order.endTime = null; // no end time yet, as a reply with "endTime": null gives
		ActivityController<DJ_TimeActivity> first = Robolectric.buildActivity(DJ_TimeActivity.class, drivingIntent(order)).setup();
		Activity dj = first.get();
		click(dj, R.id.btn_activity_dj_start);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		waitFor(() -> "结束代驾".equals(text(dj, R.id.btn_activity_dj_start)));
		click(dj, R.id.btn_activity_dj_wait);
		// This toast appears once the wait command has reached the server; by then the screen has
		// saved its state.
		waitFor(() -> "开始等待命令已上发服务器".equals(toast())); // saved
		first.pause().stop().destroy();

		ActivityController<DJ_TimeActivity> second = Robolectric.buildActivity(DJ_TimeActivity.class, drivingIntent(currentOrder())).setup();
		Activity again = second.get();
		ShadowLooper.idleMainLooper();
		// After the restart the screen restores the waiting state as well as the drive.
		assertEquals("数据已恢复...", toast());
		// The start button offers to resume driving, and the wait button shows it is still
		// waiting.
		assertEquals("继续代驾", text(again, R.id.btn_activity_dj_start));
		assertEquals("等待中...", text(again, R.id.btn_activity_dj_wait));
		second.pause().stop().destroy(); // its clock stops here, not in a later test
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void clockDigitsAndAFourFigurePriceKeepTheirSizeOnADenseScreen() {
		server.getState().order("O1001").yjamount = 1200; // a bargained price
		Activity dj = Robolectric.buildActivity(DJ_DisActivity.class, drivingIntent(currentOrder())).setup().get();
		TextView price = (TextView) dj.findViewById(R.id.tv_activity_dj_price);
		// The four-figure bargained price still uses the full text_9 size, compared as an exact
		// float dimension.
		assertEquals(dj.getResources().getDimension(R.dimen.text_9), price.getTextSize(), 0.01);
		TextSwitcher sec = (TextSwitcher) dj.findViewById(R.id.ts_activity_dj_used_sec);
		// The seconds digits are compared with text_4 rounded to whole pixels.
		assertEquals(dj.getResources().getDimensionPixelSize(R.dimen.text_4), ((TextView) sec.getCurrentView()).getTextSize(), 0.01);
	}

	@Test
	public void feeRulesFollowTheTimeWindowDistanceStepsAndFreeWaiting() {
		server.getState().order("O1001").user_type = 2; // non-member: the default day and night rules
		currentOrder();
		// day 06:00-22:00: 39 up to 10 km, then 20 for each started 5 km
		assertEquals(39, host.calDJAmount("06:00", "0.0"));
		// The time may be given as a full date-time; 21:59 is still day, and exactly 10 km is
		// within the base.
		assertEquals(39, host.calDJAmount("2024-05-01 21:59:00", "10.0"));
		// 10.1 km starts the first 5 km step over 10: 39 + 20 = 59.
		assertEquals(59, host.calDJAmount("21:59", "10.1"));
		// 25 km is 15 km over, three started steps: 39 + 3 × 20 = 99.
		assertEquals(99, host.calDJAmount("12:00", "25"));
		// night 22:00-06:00, across midnight: 59 up to 10 km
		assertEquals(59, host.calDJAmount("22:00", "0.0"));
		assertEquals(59, host.calDJAmount("00:30", "3.5"));
		// 05:59:59 is still night; 12.4 km is 2.4 km over, one step: 59 + 20 = 79.
		assertEquals(79, host.calDJAmount("05:59:59", "12.4"));
		// waiting: 10 minutes free, then 10 for each full 10 minutes; started minutes count
		assertEquals(0, host.calWaitAmount(10));
		// 29 minutes is 19 past the free 10, one full 10-minute block: 10.
		assertEquals(10, host.calWaitAmount(29));
		// 601 seconds starts an 11th minute, which is only 1 past the free 10, so nothing is
		// charged.
		assertEquals(0, host.calWaitAmountBySecond(601));
		// 1801 seconds starts a 31st minute: 21 past the free 10, two full blocks, 20.
		assertEquals(20, host.calWaitAmountBySecond(30 * 60 + 1));
		// the advanced settings title counts the stored rule values
		Activity adv = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
		// The title shows how many rule rows are stored by currentOrder.
		assertEquals("高级设置(rows:4)", text(adv, R.id.tv_activity_advance_setting_title));
	}

	/**
	 * Sends one GPS fix stamped with the current wall and elapsed times, then idles the looper so
	 * the screen's location listener handles it before the test goes on.
	 */
	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** waits for the screen's one-second clock to tick once */
	private void nextTick(Activity dj, int switcher) {
		// A TextSwitcher swaps views on each change, so the text of whichever view is current is
		// compared against the value before the tick.
		TextSwitcher ts = (TextSwitcher) dj.findViewById(switcher);
		String before = ((TextView) ts.getCurrentView()).getText().toString();
		waitFor(() -> !before.equals(((TextView) ts.getCurrentView()).getText().toString()));
	}
}
