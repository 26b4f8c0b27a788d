/*
 * Exercises the map tab against the local DriverServer: a simulated GPS fix centres the map, the
 * geocoder shadow supplies the address line, and nearby drivers fetched from the server appear as
 * markers and list rows. Tests cover calling a driver, recycled list rows, stopping location
 * updates on close, a failed address lookup, pull-to-refresh in list mode, a route to a stored
 * customer, and the empty result. The geocoder's offline flag is static and reset before each
 * test, and the screen is closed after each test unless the test already closed it.
 */
package com.solrevan.driverapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.MyLocationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.State;

/** The map tab (MyLocationActivity, third tab of MainActivity). */
@Config(shadows = MapJobsTest.AddressGeocoder.class)
public class MapJobsTest extends AppTestBase {

	/** The platform geocoder answers an address that names the point asked, or fails offline. */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		/**
		 * Static because the shadow instance is created by the framework; the test sets it and
		 * each lookup reads it.
		 */
		static boolean offline;

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets the screen ask it for an address at all.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
			if (offline) {
				throw new IOException("no network");
			}
			Address a = new Address(Locale.CHINA);
			// The address line is just "lat,lon", so a fix at 30.285, 120.165 shows as
			// "30.285,120.165" in the location label.
			a.setAddressLine(0, lat + "," + lon);
			return Collections.singletonList(a);
		}
	}

	private ActivityController<MyLocationActivity> controller;
	private MyLocationActivity act;
	private BaiduMap map;

	@Before
	public void driverOnline() {
		AddressGeocoder.offline = false;
		loggedInAs("1001");
		// Mounted external storage is needed for driver photos to be saved under
		// MyConstants.RootPath, which the recycled-row test checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void closeScreen() {
		// The locate-button test has already destroyed the screen, and destroying it twice would
		// fail.
		if (!act.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Opens the tab as MainActivity does and hands it a GPS fix near driver 1002. */
	private void openWithFix(double lat, double lon) {
		controller = Robolectric.buildActivity(MyLocationActivity.class,
				new Intent(app, MyLocationActivity.class)).setup();
		act = controller.get();
		// Reads the map from the MapView after setup, so that markers, target and zoom can be
		// checked.
		map = ((MapView) act.findViewById(R.id.mapview_activity_mylocation)).getMap();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// A stated accuracy of 15 m is included with the fix.
		fix.setAccuracy(15);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the fix, which starts the address lookup and the nearby-driver request.
		ShadowLooper.idleMainLooper();
	}

	private void waitForDrivers() {
		// The dialog is taken once, when the call is made, so this must run after the driver
		// request has shown its progress dialog; the wait ends when that dialog is dismissed.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.list_activity_mylocation);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOwnPositionAddressAndNearbyDriversOnMapAndList() {
		openWithFix(30.285, 120.165);
		waitForDrivers();

		// Both the own-position data and the camera target follow the fix.
		assertEquals(30.285, map.getLocationData().latitude, 1e-9);
		assertEquals(120.165, map.getTarget().longitude, 1e-9);
		assertEquals(14, map.getZoom(), 0);
		assertEquals("当前位置:30.285,120.165", text(act.getWindow().getDecorView(), R.id.tv_activity_map_location));
		// The two nearby drivers the server reports each get a marker; with none reported, the
		// empty-result test sees zero.
		assertEquals(2, map.getOverlays().size());

		ListAdapter adapter = list().getAdapter();
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, list());
		View second = adapter.getView(1, null, list());
		assertEquals("李师傅", text(first, R.id.tv_listitem_mylocation_name));
		assertEquals("距离:0.7km", text(first, R.id.tv_listitem_mylocation_distance));
		// The corner badge is hidden on the first row and shown on the second, so it follows each
		// driver's own data.
		assertEquals(View.GONE, first.findViewById(R.id.img_listitem_mylocation_topleft).getVisibility());
		assertEquals("周师傅", text(second, R.id.tv_listitem_mylocation_name));
		assertEquals(View.VISIBLE, second.findViewById(R.id.img_listitem_mylocation_topleft).getVisibility());
		final ImageView photo = (ImageView) first.findViewById(R.id.roundimg_listitem_mylocation);
		final Drawable placeholder = photo.getDrawable();
		// The photo starts with a placeholder and is replaced when the background download
		// finishes.
		waitFor(() -> photo.getDrawable() != placeholder);

		// A marker click opens the same call confirmation as a list row.
		act.onMarkerClick(map.getOverlays().get(0));
		assertEquals("确定呼叫\"李师傅\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		list().performItemClick(first, 0, 0);
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定呼叫\"李师傅\"?", shadowOf(call).getTitle().toString());
		call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Confirming dials that driver's phone number, and dialing is left to the user.
		assertEquals("tel:13500001002", dial.getDataString());
	}

	@Test
	public void recycledRowShowsItsOwnDriversBadgeAndPhoto() {
		// Points one driver's photo at the server's default image.
		server.getState().driver("1006").photo = "/upload/driver/driver_default.jpg";
		openWithFix(30.285, 120.165);
		waitForDrivers();
		// Deleting the saved photo first means the download has to run again, and its finished
		// file marks when it is done.
		File saved = new File(MyConstants.RootPath + "1002.png");
		saved.delete();
		ListAdapter adapter = list().getAdapter();
		View row = adapter.getView(0, null, list());
		ImageView photo = (ImageView) row.findViewById(R.id.roundimg_listitem_mylocation);
		// The same row view is rebound to position 1 before the download started for position 0
		// has finished.
		adapter.getView(1, row, list());
		waitFor(() -> saved.length() > 0);
		// When the first driver's download finishes late, it must not overwrite the rebound row,
		// which keeps the second driver's driver_free image and visible badge.
		assertEquals(R.drawable.driver_free, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_listitem_mylocation_topleft).getVisibility());

		adapter.getView(0, row, list());
		// Binding back to position 0 shows that driver's own photo again, not driver_free.
		waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.driver_free);
		adapter.getView(1, row, list());
		// Rebinding to position 1 right away shows driver_free even though the view last held
		// another driver's photo.
		assertEquals(R.drawable.driver_free, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locateButtonAndEarlyCloseLeaveNoLocationClientRunning() {
		openWithFix(30.285, 120.165);
		waitForDrivers();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		act.findViewById(R.id.btn_activity_map_location).performClick();
		// Two quick presses of the locate button must still leave just one GPS request registered.
		act.findViewById(R.id.btn_activity_map_location).performClick();
		waitForDrivers();
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		// Pausing and resuming before the final close checks that no location client is left
		// registered at the end.
		controller.pause().resume().pause().stop().destroy();
		// A second of looper time lets any delayed stop run before the requests are counted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void failedAddressLookupLeavesAddressLine() {
		// Every address lookup now throws, as when the network is down.
		AddressGeocoder.offline = true;
		openWithFix(30.285, 120.165);
		waitForDrivers();
		// The label keeps its placeholder text after a failed lookup, and the drivers are still
		// shown.
		assertEquals("当前位置:获取中...", text(act.getWindow().getDecorView(), R.id.tv_activity_map_location));
		assertEquals(2, map.getOverlays().size());
	}

	@Test
	public void switchesToListAndPullRefreshShowsDriversNowReported() {
		openWithFix(30.285, 120.165);
		waitForDrivers();
		act.findViewById(R.id.btn_activity_mylocation_mode_list).performClick();
		View pull = act.findViewById(R.id.pullview_activity_mylocation);
		assertEquals(View.GONE, act.findViewById(R.id.rlay_activity_mylocation).getVisibility());
		assertEquals(View.VISIBLE, pull.getVisibility());
		// A short idle lets the list view lay out before the touch events arrive.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		State.Driver d = server.getState().driver("1003");
		// Moving driver 1003 close to the fix makes the server report it on the next request.
		d.lat = 30.286;
		d.lon = 120.166;
		// 100 dp converted to pixels, so the pull is long enough on any density.
		float y = 20, pullBy = 100 * act.getResources().getDisplayMetrics().density;
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		// A down event and then a move 100 dp further down make up the pull gesture.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y + pullBy, 0));
		// The first child of the pull view is its header label.
		TextView header = (TextView) ((ViewGroup) pull).getChildAt(0);
		assertEquals("正在刷新...", header.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After a second the refresh header is hidden again, and the new request runs behind its
		// progress dialog.
		assertEquals(View.GONE, header.getVisibility());
		waitForDrivers();

		// The newly reported driver comes first in the list, which grows from two rows to three.
		assertEquals("赵师傅", text(list().getAdapter().getView(0, null, list()), R.id.tv_listitem_mylocation_name));
		assertEquals(3, list().getAdapter().getCount());
		act.findViewById(R.id.btn_activity_mylocation_mode_map).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.rlay_activity_mylocation).getVisibility());
		// Switching back to the map shows a marker for the new driver too.
		assertEquals(3, map.getOverlays().size());
	}

	@Test
	public void plansAndDrawsRouteToStoredCustomer() {
		// The stored location is longitude first, then latitude, as the marker positions below
		// show.
		sp.edit().putString("sp_guest_loc", "120.1500,30.2750").commit();
		openWithFix(30.285, 120.165);
		// A second of looper time lets the route be planned and drawn.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		boolean atDriver = false, atCustomer = false;
		for (Marker m : map.getOverlays()) {
			atDriver |= m.getPosition().latitude == 30.285 && m.getPosition().longitude == 120.165;
			atCustomer |= m.getPosition().latitude == 30.275 && m.getPosition().longitude == 120.15;
		}
		assertTrue(atDriver && atCustomer);
		// The camera centres between driver and customer: (30.285 + 30.275) / 2 = 30.28.
		assertEquals(30.28, map.getTarget().latitude, 1e-9);
		// No nearby-driver list is loaded while a route to a customer is shown.
		assertNull(list().getAdapter());
		assertEquals("当前位置:30.285,120.165", text(act.getWindow().getDecorView(), R.id.tv_activity_map_location));
	}

	@Test
	public void noDriverReportedShowsPlaceholderRowAndNoMarkers() {
		for (State.Driver d : server.getState().drivers) {
			// Position 0,0 counts as not reported, so no driver is near.
			d.lat = 0;
			d.lon = 0;
		}
		openWithFix(30.285, 120.165);
		waitForDrivers();

		assertEquals(0, map.getOverlays().size());
		assertEquals(1, list().getAdapter().getCount());
		// The single row has a null item and only shows the empty message.
		assertNull(list().getAdapter().getItem(0));
		ViewGroup row = (ViewGroup) list().getAdapter().getView(0, null, list());
		assertEquals("附近暂无司机", ((TextView) row.getChildAt(0)).getText().toString());
	}
}
