/*
 * Runs the app's order flows end to end under Robolectric against a local server whose State the
 * tests read and change. Push messages delivered through JPushInterface open the accept screen.
 * The order tab hosted by MainActivity lists the driver's current order. Member type changes,
 * order creation and the question after a customer's call all go through the app's real screens.
 * Each test logs in through AppTestBase helpers, then checks the server's State for what reached
 * it and the shadows (toasts, dialogs, started activities, wake locks) for what the driver saw.
 * Static fields on MyReceiver, OrderActivity and PhoneStateReceiver outlive a test, so clearQueue
 * resets them before each one.
 */
package com.solrevan.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.CancleOrderActivity;
import com.solrevan.driverapp.activity.CreateOrderActivity;
import com.solrevan.driverapp.activity.LoginActivity;
import com.solrevan.driverapp.activity.MainActivity;
import com.solrevan.driverapp.activity.OrderActivity;
import com.solrevan.driverapp.activity.RecOrderActivity;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.help.TypeChangeTask;
import com.solrevan.driverapp.model.EnumJiesuanType;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.myenum.JiesuanType;
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.receiver.PhoneStateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;
import standin.State;

/** Dispatch, the current order, member type, create and cancel, against the stand-in server. */
public class OrderJobsTest extends AppTestBase {

	@Before
	public void clearQueue() {
		// static values as a fresh start of the app has them
		MyReceiver.orderList = null;
		OrderActivity.IS_NEED_REFRESH = true;
		JPushInterface.init(app);
		// Clears PhoneStateReceiver's static tools so a value left by an earlier call test does
		// not carry into the next one.
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "tools", null);
	}

	/** Delivers a push message as the push service does; returns the screen it opened, if any. */
	private Intent push(String message) {
		// Builds the same extras a received push message carries, with the message text under
		// EXTRA_MESSAGE, and hands them to the app's receivers.
		Bundle b = new Bundle();
		b.putString(JPushInterface.EXTRA_MESSAGE, message);
		JPushInterface.deliver(app, JPushInterface.ACTION_MESSAGE_RECEIVED, b);
		// The receiver's work is posted to the main looper; without idling it, no screen would
		// have started yet and the result would always be null.
		ShadowLooper.idleMainLooper();
		// Returns null when the message opened nothing, which is how the queueing test tells a
		// queued push from one that opened a screen.
		return shadowOf((Application) app).getNextStartedActivity();
	}

	/**
	 * Fails unless the dispatch push opened RecOrderActivity, then builds that screen from the
	 * very Intent, so it sees the pushed order's extras.
	 */
	private RecOrderActivity dispatched(String orderId, String bh) {
		Intent it = push(server.dispatch(orderId, bh));
		assertEquals(RecOrderActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(RecOrderActivity.class, it).setup().get();
	}

	@Test
	public void dispatchOpensAcceptScreenAndAcceptTakesTheOrder() {
		loggedInAs("1002");
		RecOrderActivity rec = dispatched("O1002", "1002");
		assertEquals("拱墅区湖墅南路8号", text(rec.getWindow().getDecorView(), R.id.tv_activity_recorder_addr));

		rec.findViewById(R.id.btn_activity_recorder_accept).performClick();
		// Accepting goes to the server off the main thread, so the test waits for the screen to
		// close instead of asserting at once.
		waitFor(() -> rec.isFinishing());

		// Status 2 with this driver's number set is how the server records a taken order.
		assertEquals(2, server.getState().order("O1002").status);
		assertEquals("1002", server.getState().order("O1002").driverbh);
		Intent next = shadowOf(rec).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The flag -1 in the next launch makes MainActivity open on tab_2, which orderTab asserts.
		assertEquals(-1, next.getIntExtra("flag", 0));
		// Accepting empties the receiver's static queue.
		assertNull(MyReceiver.orderList);
		ListView list = listOf(orderTab(next));
		assertEquals("O1002", text(list.getAdapter().getView(0, null, list), R.id.tv_listitem_myorder_orderid));
	}

	@Test
	public void dispatchTimingOutSendsNoResponse() throws Exception {
		loggedInAs("1002");
		RecOrderActivity rec = dispatched("O1002", "1002");
		// skips to the last second of the 50 s countdown
		Field f = RecOrderActivity.class.getDeclaredField("SECONDS");
		f.setAccessible(true);
		f.setInt(rec, 1);

		// Status back to 0 shows that the timeout reached the server as a refusal.
		waitFor(() -> server.getState().order("O1002").status == 0);
		assertEquals("订单已拒接", ShadowToast.getTextOfLatestToast());
		assertTrue(rec.isFinishing());
	}

	@Test
	public void pushForAnotherDriverOrARepeatOnlyQueues() {
		loggedInAs("1002");
		String msg = server.dispatch("O1002", "1002");
		// Only the first delivery of the driver's own dispatch opens a screen; the identical
		// repeat on the next line opens none.
		assertTrue(push(msg) != null);
		assertNull(push(msg));
		assertNull(push(server.dispatch("O1003", "1001")));
		// Two entries: O1002 once despite the repeat, then O1003 for the other driver, in arrival
		// order.
		assertEquals(2, MyReceiver.orderList.size());
		assertEquals("O1003", MyReceiver.orderList.get(1).getOrderId());
		// A cancel push for a queued order opens nothing either.
		assertNull(push(server.cancel("O1003")));
		// the pushes woke the screen for a while only
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Running a minute of delayed work lets the scheduled release of the wake lock fire.
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void acceptScreenRecreatedCountsDownAfresh() {
		loggedInAs("1002");
		Intent it = push(server.dispatch("O1002", "1002"));
		ActivityController<RecOrderActivity> c = Robolectric.buildActivity(RecOrderActivity.class, it).setup();
		// The old instance is left one second from its timeout before it is recreated.
		ReflectionHelpers.setField(c.get(), "SECONDS", 1);
		RecOrderActivity rec = c.recreate().get();
		// the old screen's last second has long passed: the order is still offered
		waitFor(() -> ReflectionHelpers.<Integer>getField(rec, "SECONDS") <= 46);
		assertEquals(1, server.getState().order("O1002").status);
		assertEquals(1, MyReceiver.orderList.size());
		// Destroying the screen stops its countdown so it cannot post a refusal during a later
		// test.
		c.destroy();
	}

	/**
	 * Set by orderTab; the count badge lives in this main window, not in the tab's own views.
	 */
	private MainActivity main;

	/**
	 * Opens MainActivity with the launch extras and starts its order tab from the tab's Intent,
	 * its window inside the main window, as the tab host does (Robolectric's TabHost starts none).
	 */
	private OrderActivity orderTab(Intent launch) {
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The launch flag decides the tab; -1 and -2 both must land on tab_2.
		assertEquals("tab_2", main.getTabHost().getCurrentTabTag());
		// The tab's content Intent is read through the TabHost and TabSpec shadows, since the real
		// tab host never starts the activity here.
		Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(
				((ShadowTabHost) Shadow.extract(main.getTabHost())).getCurrentTabSpec())).getContentAsIntent();
		OrderActivity tab = Robolectric.buildActivity(OrderActivity.class, content).setup().get();
		tab.getWindow().setContainer(main.getWindow());
		// Runs a second of delayed work so the tab's posted startup steps, such as loading its
		// list, begin.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return tab;
	}

	private ListView listOf(OrderActivity tab) {
		ListView list = (ListView) tab.findViewById(R.id.listview_activity_order);
		// Returns only once the list is shown and the latest toast is this text, which the tests
		// take as the sign that the order load has finished.
		waitFor(() -> list.getVisibility() == View.VISIBLE && "校对成功".equals(ShadowToast.getTextOfLatestToast()));
		return list;
	}

	/** the newest shown dialog that has the given view (progress dialogs come and go meanwhile) */
	private Dialog dialogWith(int id) {
		// Walks from the newest shown dialog back, so a dialog left behind earlier loses to the
		// current one.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			// A dialog that was shown but is now dismissed is skipped even if it has the view.
			if (d.isShowing() && d.findViewById(id) != null) {
				return d;
			}
		}
		throw new AssertionError("no dialog with " + id);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The screen the order row's start button opens. */
	private String startButtonOpens(OrderActivity tab, ListView list) {
		// A fresh row is bound on each call, so the click always sees the order and the database
		// as they are now.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_listitem_myorder_startdj).performClick();
		Intent it = shadowOf(tab).getNextStartedActivity();
		// Every start-button check runs on order O1001, so the extra must carry that order.
		assertEquals("O1001", ((OrderInfo) it.getSerializableExtra("OrderInfo")).orderid);
		// The short class name is relative to the app package, e.g. ".activity.DJ_DisActivity".
		return it.getComponent().getShortClassName();
	}

	@Test
	public void orderTabShowsTheCurrentOrder() {
		loggedInAs("1001");
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		ListView list = listOf(tab);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("O1001", text(row, R.id.tv_listitem_myorder_orderid));
		assertEquals("西湖区文三路100号", text(row, R.id.tv_listitem_myorder_start_addr));
		assertEquals("张先生", text(row, R.id.tv_listitem_myorder_username));
		// The count badge in the main window shows one order for driver 1001.
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_order_count));
		LinearLayout same = (LinearLayout) row.findViewById(R.id.linear_listitem_myorder_same_des);
		// One other driver is listed for the same destination, with the driver's name in the first
		// text of that child.
		assertEquals(1, same.getChildCount());
		assertEquals("李师傅", ((TextView) ((LinearLayout) same.getChildAt(0)).getChildAt(0)).getText().toString());

		row.findViewById(R.id.tv_listitem_myorder_tel).performClick();
		Intent call = shadowOf(tab).getNextStartedActivity();
		// The tel button starts a direct call to the customer's number, not a dialer screen.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		assertEquals(".activity.DJ_DisActivity", startButtonOpens(tab, list));
	}

	@Test
	public void startButtonFollowsBillingModeAndDrivingState() {
		loggedInAs("1001");
		// Set before the tab opens, so the loaded order is already ended but not settled.
		server.getState().order("O1001").status = 3;
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		ListView list = listOf(tab);
		SQLiteDatabase db = new MySQLiteOpenHelper(app).getWritableDatabase();
		try {
			// ended, not settled: the fee screen of the billing mode
			assertEquals(".activity.FillFeeActivity", startButtonOpens(tab, list));
			// value_type 2 switches every time rule to the other billing mode, which has its own
			// fee screen.
			db.execSQL("update charge_rule_time set value_type = ?", new Object[] { "2" });
			assertEquals(".activity.FillFee2Activity", startButtonOpens(tab, list));
			// a started mileage record: back to the driving screen
			db.execSQL("insert into mileage_resume (order_id, last_lat, last_lon, order_state) values (?, 0, 0, 1)", new Object[] { "O1001" });
			assertEquals(".activity.DJ_TimeActivity", startButtonOpens(tab, list));
			db.execSQL("update charge_rule_time set value_type = ?", new Object[] { "1" });
			// With value_type 1 and the landscape switch on, the driving screen is the landscape
			// one.
			MyConstants.t_Is_Dj_Dis_Landscape = true;
			assertEquals(".other.shdj27.activity.DJ_Dis_LandscapeActivity", startButtonOpens(tab, list));
		} finally {
			// The static switch is reset in finally so a failed assertion cannot leave later tests
			// in landscape mode.
			MyConstants.t_Is_Dj_Dis_Landscape = false;
			db.close();
		}
	}

	@Test
	public void orderRowBoundAgainShowsItsOrderAsItIs() {
		loggedInAs("1001");
		server.getState().order("O1001").status = 3;
		server.getState().order("O1001").companyClientName = "西湖科技";
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		ListView list = listOf(tab);
		// the settle row, bound again as the list scrolls
		View row = list.getAdapter().getView(0, list.getAdapter().getView(0, null, list), list);
		// Still one child, so binding again does not add a second copy of the same-destination
		// entry.
		assertEquals(1, ((LinearLayout) row.findViewById(R.id.linear_listitem_myorder_same_des)).getChildCount());
		row.findViewById(R.id.tv_listitem_myorder_startdj).performClick();
		// The reused row's click still sends the order as loaded, with the company client name the
		// server gave it.
		assertEquals("西湖科技", ((OrderInfo) shadowOf(tab).getNextStartedActivity().getSerializableExtra("OrderInfo")).companyClientName);
		// driving started meanwhile: the row, bound again, shows the start button
		SQLiteDatabase db = new MySQLiteOpenHelper(app).getWritableDatabase();
		db.execSQL("insert into mileage_resume (order_id, last_lat, last_lon, order_state) values (?, 0, 0, 1)", new Object[] { "O1001" });
		db.close();
		View start = list.getAdapter().getView(0, row, list).findViewById(R.id.tv_listitem_myorder_startdj);
		// The same reused row, bound after the mileage record was added, now shows the green start
		// button.
		assertEquals(R.drawable.selector_btn_green, shadowOf(start.getBackground()).getCreatedFromResId());
	}

	/**
	 * Runs TypeChangeTask for O1001 with the tab as its listener, as the tab itself would.
	 */
	private void typeChange(OrderActivity tab, JiesuanType type, String card, String pwd) {
		TypeChangeInfo info = new TypeChangeInfo();
		info.setOrderid("O1001");
		info.setJiesuanType(EnumJiesuanType.getJiesuanType(type));
		info.setCard(card);
		info.setPassword(pwd);
		TypeChangeTask task = new TypeChangeTask(tab, info);
		task.setTypeChangedListener(tab);
		// Resets the toast record so the wait below ends on this task's own toast, not an older
		// one.
		ShadowToast.reset();
		task.execute();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** ids of the stored time slots of the charge rules */
	private String ruleTimes() {
		SQLiteDatabase db = new MySQLiteOpenHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select id from charge_rule_time order by id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(' ');
		}
		c.close();
		db.close();
		// Trimming drops the trailing space, so two rows give "T1 T2" and an empty table gives "".
		return sb.toString().trim();
	}

	@Test
	public void typeChangeWithCardAndPasswordStoresRulesAndCard() {
		loggedInAs("1001");
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		listOf(tab);
		// Before any change, only the member rules for the order's own type are stored.
		assertEquals("M1", ruleTimes()); // the member rules of the order's own type
		typeChange(tab, JiesuanType.GUAZHANG, "13800000003", "888888");
		assertEquals("校对成功", ShadowToast.getTextOfLatestToast());
		// An accepted change replaces the stored time slots with the rules of the new type.
		assertEquals("T1 T2", ruleTimes());
		assertEquals("13800000003", tab.getCardByOrderID("O1001", ""));
		assertEquals("888888", tab.getPwdByOrderID("O1001"));
		// The server records the order's new user type as 3.
		assertEquals(3, server.getState().order("O1001").user_type);
	}

	@Test
	public void typeChangeRefusalsKeepTheStoredCard() {
		loggedInAs("1001");
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		listOf(tab);
		// A wrong password is refused with a toast.
		typeChange(tab, JiesuanType.HUIYUAN, "13800000001", "000000");
		assertEquals("校对未通过", ShadowToast.getTextOfLatestToast());
		// A card with too little balance is refused as well.
		typeChange(tab, JiesuanType.HUIYUAN, "13800000002", "888888");
		assertEquals("会员卡余额不足", ShadowToast.getTextOfLatestToast());
		// With the server stopped, the third attempt fails as a network error.
		server.stop();
		typeChange(tab, JiesuanType.HUIYUAN, "13800000001", "888888");
		assertEquals("温馨提醒：网络异常。", ShadowToast.getTextOfLatestToast());
		// After all three failures the card stays as stored, no password is kept and the rules are
		// unchanged.
		assertEquals("13800000001", tab.getCardByOrderID("O1001", ""));
		assertEquals("", tab.getPwdByOrderID("O1001"));
		assertEquals("M1", ruleTimes());
	}

	@Test
	public void cancelPushOpensOrderTabWithTheMessage() {
		loggedInAs("1001");
		Intent it = push(server.cancel("O1001"));
		// A cancel push opens MainActivity with flag -2.
		assertEquals(-2, it.getIntExtra("flag", 0));
		OrderActivity tab = orderTab(it);
		Dialog d = dialogWith(R.id.btn_pop_dialog_style2_pos);
		assertEquals("您有一条订单被取消了.\n订单号:O1001", text(d.getWindow().getDecorView(), R.id.tv_pop_dialog_style2_msg));
		d.findViewById(R.id.btn_pop_dialog_style2_pos).performClick();
		// Confirming the dialog starts a reload; a second of delayed work lets it begin.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With no order left, the empty layout shows and the list is gone.
		waitFor(() -> tab.findViewById(R.id.linear_activity_order_none).getVisibility() == View.VISIBLE
				&& tab.findViewById(R.id.listview_activity_order).getVisibility() == View.GONE);
		// The stored order count drops to 0.
		assertEquals(0, sp.getInt("sp_count_order", -1));
	}

	private void chooseTel(CreateOrderActivity a, String tel) {
		a.findViewById(R.id.tv_activity_createorder_mobilenum).performClick();
		// The first choice of the phone field's menu opens a text input dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(tel);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirm click posted, so the toast and field are set before the caller
		// checks them.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void createOrderSendsNewOrder() {
		loggedInAs("1002");
		CreateOrderActivity a = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_activity_createorder_guestname)).setText("马先生");
		chooseTel(a, "13911112222");
		((EditText) a.findViewById(R.id.et_activity_createorder_plate)).setText("浙A88888");
		// typed after the screen's own location fill (empty here) has had its turn
		((EditText) a.findViewById(R.id.et_activity_createorder_guestaddr)).setText("西湖区曙光路1号");
		a.findViewById(R.id.btn_activity_createorder_submit).performClick();
		// The popup window appears only after the server has answered the create request.
		waitFor(() -> shadowOf((Application) app).getLatestPopupWindow() != null);

		State.Order o = server.getState().currentOrder("1002");
		assertEquals("13911112222", o.tel);
		assertEquals("马先生", o.contact);
		assertEquals("浙A88888", o.plate);
		assertEquals("西湖区曙光路1号", o.startaddress);
		shadowOf((Application) app).getLatestPopupWindow().dismiss();
		// Dismissing the success popup closes the create screen.
		assertTrue(a.isFinishing());
		assertTrue(OrderActivity.IS_NEED_REFRESH);
	}

	@Test
	public void createOrderRefusesBadPhoneOnScreenAndEmptyPhoneAtServer() {
		loggedInAs("1002");
		CreateOrderActivity a = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
		// Seven digits fail the 11-digit check on the screen itself.
		chooseTel(a, "1391111");
		assertEquals("手机号码必须是11位数字。", ShadowToast.getTextOfLatestToast());
		// The refused number is not put into the field, so the phone stays empty.
		assertEquals("", text(a.getWindow().getDecorView(), R.id.tv_activity_createorder_mobilenum));
		// Submitting with an empty phone still sends the request, and the server refuses it.
		a.findViewById(R.id.btn_activity_createorder_submit).performClick();
		waitFor(() -> "创建失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.getState().currentOrder("1002"));
	}

	@Test
	public void quickCreateFromOrderTab() {
		loggedInAs("1002");
		OrderActivity tab = orderTab(new Intent(app, MainActivity.class).putExtra("flag", -1));
		// Driver 1002 starts with no orders, so the stored count settles at 0 once the tab has
		// loaded.
		waitFor(() -> sp.getInt("sp_count_order", -1) == 0);
		BDLocation here = new BDLocation(new Location(LocationManager.GPS_PROVIDER));
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "西湖区曙光路1号");
		// The address goes into the BDLocation through reflection, and the app's stored location
		// then supplies the quick order's start address.
		ReflectionHelpers.callInstanceMethod(here, "setAddress", ClassParameter.from(Address.class, a));
		MyApplication.getInstance().setBdLocation(here);
		tab.findViewById(R.id.btn_activity_order_create_qc).performClick();
		// Confirming the quick-create question sends the order.
		dialogWith(R.id.btn_pop_dialog_style1_pos).findViewById(R.id.btn_pop_dialog_style1_pos).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = listOf(tab);
		State.Order o = server.getState().currentOrder("1002");
		// A quick order uses the fixed phone constant and a fixed contact name, not a real
		// customer.
		assertEquals(MyConstants.QC_CREATEORDER_TEL, o.tel);
		assertEquals("临时客户", o.contact);
		assertEquals("西湖区曙光路1号", o.startaddress);
		assertEquals(o.orderid, text(list.getAdapter().getView(0, null, list), R.id.tv_listitem_myorder_orderid));
	}

	/** An answered customer's call that has ended, as the phone reports it; returns the screen it opened, if any. */
	private Intent endedCall(String number) {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number);
		// Ringing, off-hook, then idle is an answered call that has ended.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
				TelephonyManager.CALL_STATE_IDLE }) {
			// The shadow's call state is set before each broadcast, so a receiver that reads
			// TelephonyManager sees the same state as the Intent.
			shadowOf(tm).setCallState(state, number);
			app.sendBroadcast(phone);
			ShadowLooper.idleMainLooper();
		}
		return shadowOf((Application) app).getNextStartedActivity();
	}

	/** Logs in on the login screen, which keeps the server's caller-ID order switch. */
	private void loggedInOnScreen(String bh) {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LoginActivity a = login(bh, "123456");
		waitFor(a::isFinishing);
		// Takes the screen the login started off the shared queue, so endedCall's result is the
		// call's own screen.
		shadowOf(a).getNextStartedActivity();
	}

	/** the order tab that the call opened, its in-call question asked */
	private OrderActivity askedAfterCall(String number) {
		OrderActivity tab = orderTab(endedCall(number));
		// The question names the caller's number.
		assertEquals("是否为" + number + "创建一条订单?", text(dialogWith(R.id.btn_pop_dialog_style1_pos)
				.getWindow().getDecorView(), R.id.tv_pop_dialog_style1_msg));
		return tab;
	}

	@Test
	public void endedCustomerCallAsksForAnOrderOrCancelsWithTheChosenReason() {
		loggedInOnScreen("1002");
		// no: the cancel screen, whose reason goes to the server with the caller's number
		OrderActivity tab = askedAfterCall("13911112222");
		// Answering no opens the cancel screen.
		dialogWith(R.id.btn_pop_dialog_style1_nega).findViewById(R.id.btn_pop_dialog_style1_nega).performClick();
		Intent it = shadowOf(tab).getNextStartedActivity();
		CancleOrderActivity c = Robolectric.buildActivity(CancleOrderActivity.class, it).setup().get();
		// The third reason is the one checked and sent below.
		assertEquals("客户已找其他司机", ((RadioButton) c.findViewById(R.id.rbtn_activity_cancleorder_3)).getText().toString());
		((RadioButton) c.findViewById(R.id.rbtn_activity_cancleorder_3)).setChecked(true);
		// the server answers only once the tap has returned; a tap that waited for it saw its post time out
		ShadowLog.clear();
		// Holding the server state's monitor keeps the server from answering until the click has
		// returned.
		synchronized (server.getState()) {
			c.findViewById(R.id.btn_activity_cancleorder_submit).performClick();
		}
		// The last order in the server's list is the one recorded for the call, and status 6 means
		// the cancel arrived.
		waitFor(() -> server.getState().orders.get(server.getState().orders.size() - 1).status == 6);
		// No CustomerHttpClient log means the post did not time out while the server was held.
		assertTrue(ShadowLog.getLogsForTag("CustomerHttpClient").isEmpty());
		State.Order o = server.getState().orders.get(server.getState().orders.size() - 1);
		assertEquals("13911112222", o.tel);
		assertEquals(6, o.status);
		assertEquals("客户已找其他司机", o.remark);
		// Cancelling leaves the driver with no current order.
		assertNull(server.getState().currentOrder("1002"));
		waitFor(c::isFinishing);

		// yes: an order for the caller's number
		askedAfterCall("13922223333");
		dialogWith(R.id.btn_pop_dialog_style1_pos).findViewById(R.id.btn_pop_dialog_style1_pos).performClick();
		waitFor(() -> server.getState().currentOrder("1002") != null);
		assertEquals("13922223333", server.getState().currentOrder("1002").tel);
		// Once the order is made, the stored in-call stack holds the string "null".
		assertEquals("null", sp.getString("sp_str_incall_stack", ""));
	}

	@Test
	public void driverWithCallerIdOrdersOffIsNotAsked() {
		loggedInOnScreen("1001");
		// Driver 1001's login turns off the order prompt after calls, so the ended call opens
		// nothing.
		assertNull(endedCall("13911112222"));
	}
}
