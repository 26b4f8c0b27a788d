/*
 * Robolectric tests that drive LoginActivity, ConfigActivity, MainActivity and RegularBusActivity
 * through their views, then check what the app left behind: shared preferences in sp, driver
 * records in the server's state, toasts, popup windows, alert dialogs, the ongoing notification
 * and the push alias. Every test here runs with the RealTabs shadows named in @Config and with the
 * GPS provider switched on by gpsOn before it starts. Logins go through AppTestBase's login
 * helper, and most checks after a click wait through waitFor because the server answers off the
 * main thread.
 */
package com.solrevan.driverapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.ConfigActivity;
import com.solrevan.driverapp.activity.LoginActivity;
import com.solrevan.driverapp.activity.MainActivity;
import com.solrevan.driverapp.activity.MoreActivity;
import com.solrevan.driverapp.activity.MyLocationActivity;
import com.solrevan.driverapp.activity.OrderActivity;
import com.solrevan.driverapp.activity.RegularBusActivity;
import com.solrevan.driverapp.activity.StateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, server settings, main screen (the splash is in activity/BeganTest). */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tab.class,
		RealTabs.Manager.class })
public class StartJobsTest extends AppTestBase {

	@Before
	public void gpsOn() {
		// The provider is enabled before every test, so each screen opened here sees GPS as on.
		shadowOf(app.getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	// Returns the message of the most recent popup window, or null while none has been shown or
	// the latest one is dismissed; eachRefusalShowsItsMessage polls it as a waitFor condition, so
	// null simply means "not yet".
	private String popupText() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			return null;
		}
		// Two popup layouts are in use: the style2 message view is looked up first and the style1
		// view only when the content has no style2 view.
		TextView tv = p.getContentView().findViewById(R.id.tv_pop_dialog_style2_msg);
		if (tv == null) {
			tv = p.getContentView().findViewById(R.id.tv_pop_dialog_style1_msg);
		}
		return tv.getText().toString();
	}

	@Test
	public void rightPasswordStoresDriverAndOpensMain() {
		// Account 1001 with password 123456 is the accepted login; the same password with 1002
		// also succeeds in untickedBoxForgetsThePassword.
		LoginActivity a = login("1001", "123456");
		waitFor(() -> a.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// These are the values that StateJobsTest.session stores by hand to stand for a completed
		// 1001 login.
		assertEquals("1001", sp.getString("sp_driverbh", ""));
		assertEquals("123456", sp.getString("sp_login_pwd", ""));
		assertEquals("王师傅", sp.getString("str_username", ""));
		assertEquals(8, sp.getInt("int_driverlevel", 0));
		assertEquals(2, sp.getInt("int_unread_notice", 0));
		assertTrue(sp.getBoolean("sp_is_login", false));
		// The server records the login on the driver; mainShowsFourTabs later expects the quit to
		// reset this field to "".
		assertEquals("1001", server.getState().driver("1001").loginImei);
	}

	@Test
	public void emptyFieldsAreRefusedOnScreen() {
		// The account is checked before the password: an empty account gives the first message
		// even though the password is empty too.
		login("", "");
		assertEquals("用户名称不能为空!", ShadowToast.getTextOfLatestToast());
		login("1001", "");
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachRefusalShowsItsMessage() {
		// Each row is account, password, expected popup text. Row 1 fails only on the password
		// (1002 logs in with 123456 elsewhere); the other accounts use the right password and are
		// refused by the server for the reason in their message.
		String[][] cases = {
				{ "1002", "654321", "登录失败，请检查账号和密码。" },
				{ "1003", "123456", "登录失败,手机与IMEI号不匹配!" },
				{ "1004", "123456", "代驾公司不匹配!" },
				{ "1005", "123456", "您的账户已停用!" },
				{ "1006", "123456", "该账号是班车司机，请使用班车司机端登录!" },
				{ "1007", "123456", "账户余额不足，账号被停用，请联系客服!" },
				{ "1008", "123456", "您的驾照已过期，账号被停用，请联系客服!" },
				{ "1009", "123456", "您的账户已在其他终端登录!" } };
		for (String[] c : cases) {
			LoginActivity a = login(c[0], c[1]);
			// Refusals show a popup, not a toast, so the wait is on popupText.
			waitFor(() -> c[2].equals(popupText()));
			// A refused login leaves the login screen open and never sets sp_is_login.
			assertFalse(a.isFinishing());
			assertFalse(sp.getBoolean("sp_is_login", false));
		}
	}

	@Test
	public void untickedBoxForgetsThePassword() {
		// A previously remembered password is planted so the test can tell "overwritten with
		// empty" apart from "left alone".
		sp.edit().putString("sp_login_pwd", "old").commit();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) a.findViewById(R.id.cbox_activity_login_remember)).setChecked(false);
		((EditText) a.findViewById(R.id.et_activity_login_account)).setText("1002");
		((EditText) a.findViewById(R.id.et_activity_login_pwd)).setText("123456");
		a.findViewById(R.id.btn_activity_login_login).performClick();
		waitFor(() -> a.isFinishing());
		// With the remember box unticked, a successful login stores "" for the password, replacing
		// "old", while the account is still saved.
		assertEquals("", sp.getString("sp_login_pwd", null));
		assertEquals("1002", sp.getString("sp_driverbh", ""));
	}

	@Test
	public void savedServerSettingsAreUsedByTheNextLogin() {
		String port = String.valueOf(server.getPort());
		// Port "1" is saved first, so the login screen starts with an unusable server setting;
		// only the port typed into ConfigActivity below can reach the server.
		sp.edit().putString("sp_str_config_port", "1").commit();
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		first.findViewById(R.id.btn_activity_login_config).performClick();
		// The config button opens ConfigActivity with an intent, which is captured and replayed
		// into the built ConfigActivity.
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), open.getComponent().getClassName());

		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, open).setup().get();
		((EditText) c.findViewById(R.id.et_activity_config_port)).setText(port);
		((EditText) c.findViewById(R.id.et_activity_config_agentid)).setText("2");
		// Saving finishes ConfigActivity at once, with no server round trip.
		c.findViewById(R.id.btn_activity_config_save).performClick();
		assertTrue(c.isFinishing());

		// 1004 belongs to agent 2: the login reaches the server on the saved port with the saved agent
		LoginActivity a = login("1004", "123456");
		// 1004 is refused as "代驾公司不匹配!" in eachRefusalShowsItsMessage; here it succeeds, which
		// shows that both the saved port and agent id 2 reached the request.
		waitFor(() -> a.isFinishing());
		assertEquals("1004", server.getState().driver("1004").loginImei);
	}

	@Test
	public void mainShowsFourTabsNotifiesRegistersAliasAndQuitsOnBack() {
		loggedInAs("1001");
		// Presetting loginImei makes the logout visible at the end, when the quit sets it back to
		// "".
		server.getState().driver("1001").loginImei = "1001";
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		assertEquals(4, m.getTabHost().getTabWidget().getTabCount());
		assertTrue(m.getCurrentActivity() instanceof StateActivity);
		// bar[i] is the tab-bar row and screens[i] the activity that must become current after
		// clicking it; the order visits every tab and ends back on StateActivity.
		int[] bar = { R.id.rlay_order, R.id.rlay_notice, R.id.rlay_more, R.id.rlay_state };
		Class<?>[] screens = { OrderActivity.class, MyLocationActivity.class, MoreActivity.class, StateActivity.class };
		for (int i = 0; i < bar.length; i++) {
			m.findViewById(bar[i]).performClick();
			assertEquals(screens[i], m.getCurrentActivity().getClass());
		}
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The main screen posts a notification with id R.string.app_name that carries
		// FLAG_ONGOING_EVENT.
		assertTrue((shadowOf(nm).getNotification(R.string.app_name).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The push alias is "driver_" followed by the logged-in account.
		assertEquals("driver_1001", JPushInterface.getAlias(app));

		// Back does not finish directly; it raises a confirm dialog whose positive button does the
		// logout.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> m.isFinishing());
		assertEquals("", server.getState().driver("1001").loginImei);
		assertFalse(sp.getBoolean("sp_is_login", true));
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
		// The controller is taken through pause, stop and destroy so the activity's teardown runs
		// before the next test.
		mc.pause().stop().destroy();
	}

	@Test
	public void regularBusScreenOpensWithStateAndMoreTabs() {
		// 1006 is the account the login refuses as a regular-bus driver, so the session is stored
		// directly and the screen is built by hand.
		loggedInAs("1006");
		// started as LoginActivity.doLoginOk starts it for "5" (the login itself refuses result 5 with a message)
		ActivityController<RegularBusActivity> rc = Robolectric.buildActivity(RegularBusActivity.class,
				new Intent(app, RegularBusActivity.class)).setup();
		RegularBusActivity r = rc.get();
		assertEquals(2, r.getTabHost().getTabWidget().getTabCount());
		assertTrue(r.getCurrentActivity() instanceof StateActivity);
		// Only the state and more tabs exist here; the order and notice rows are hidden rather
		// than removed.
		assertEquals(View.GONE, r.findViewById(R.id.rlay_order).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.rlay_notice).getVisibility());
		r.findViewById(R.id.rlay_more).performClick();
		assertTrue(r.getCurrentActivity() instanceof MoreActivity);
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name) != null);
		assertEquals("driver_1006", JPushInterface.getAlias(app));
		rc.pause().stop().destroy();
	}
}
