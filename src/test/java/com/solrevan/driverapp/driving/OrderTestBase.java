/*
 * Gives the driving tests a logged-in driver 1001, a bare BaseActivity host, and a currentOrder()
 * that makes two background round trips to the server: fetch the order, then request its charge
 * rules and store the reply through the host. drivingIntent then asks the order helper which
 * screen to open, without opening it. The remaining helpers click, read labels and popups, and
 * idle the main looper after every action so that posted UI work has run before the test asserts.
 */
package com.solrevan.driverapp.driving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.help.MyOrderHelp;
import com.solrevan.driverapp.help.TypeChangeTask;
import com.solrevan.driverapp.model.EnumJiesuanType;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.myenum.JiesuanType;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Driver 1001 logged in; his current order fetched and its charge rules loaded as the order list
 * does (MyOrderHelp DDXX, then JIESUANMODE with the order's own type, OrderActivity MSG_4).
 */
public abstract class OrderTestBase extends AppTestBase {

	/**
	 * A plain BaseActivity used as the context for the order helpers, as the activity whose
	 * started intents are read, and as the object whose fee calculations the tests call.
	 */
	protected BaseActivity host;

	@Before
	public void driverLoggedIn() {
		loggedInAs("1001");
		// The host is built after the login values are stored, so it starts with driver 1001's
		// session.
		host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// the sounds are silent placeholders: give the media player something to play
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	protected OrderInfo currentOrder() {
		// One-element arrays give the callbacks somewhere to write from inside a lambda; the test
		// waits until each is filled.
		OrderInfo[] got = new OrderInfo[1];
		// Fetches driver 1001's current order; the callback's second argument is ignored.
		new MyOrderHelp(host, (info, needRule) -> got[0] = info).execGetOrder("1001", host.getHttpUrl(), true);
		waitFor(() -> got[0] != null);
		TypeChangeInfo tc = new TypeChangeInfo();
		tc.setOrderid(got[0].orderid);
		tc.setCard(got[0].yuyueTel);
		tc.setPassword("");
		// The default settlement type, with the order's own id and booking phone, asks for the
		// charge rules that apply to this order.
		tc.setJiesuanType(EnumJiesuanType.getJiesuanType(JiesuanType.DEFAULT));
		boolean[] stored = new boolean[1];
		TypeChangeTask task = new TypeChangeTask(host, tc);
		task.setTypeChangedListener((reply, card, pwd) -> {
			try {
				// Storing the reply in the database is what lets calDJAmount and the driving
				// screens read the rules afterwards; a bad reply fails the test.
				host.updateDatabase(new JSONObject(reply));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			stored[0] = true;
		});
		task.execute();
		waitFor(() -> stored[0]);
		// The returned order comes from the first request; the rules are already stored when it is
		// returned.
		return got[0];
	}

	/** the driving screen the order list opens for the order (MyOrderHelp.gotoDriving) */
	protected Intent drivingIntent(OrderInfo order) {
		// gotoDriving chooses the screen from the order's pricing type and landscape setting and
		// starts it from the host.
		new MyOrderHelp(host, null).gotoDriving(order);
		// The intent is read back rather than launched, so a test can check which screen was
		// chosen and build it itself.
		return shadowOf(host).getNextStartedActivity();
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets any work the click posted run before the test reads the
		// screen.
		ShadowLooper.idleMainLooper();
	}

	protected PopupWindow popup() {
		// Returns the most recent popup window the application shadow has seen, which may be stale
		// if no new popup was shown.
		return shadowOf((Application) app).getLatestPopupWindow();
	}

	protected void clickInPopup(int id) {
		popup().getContentView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		// Searches the activity's whole decor view, which includes its included top bar.
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Returns the text of the most recent toast shown during this test.
	 */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
