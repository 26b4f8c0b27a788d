/*
 * Covers the more tab and the account screens it leads to, against the local DriverServer seeded
 * per test. Helpers host MoreActivity inside a parent window whose badge view it updates, find and
 * click menu rows by their label, and count list rows without the load-more footer. Paged lists
 * are checked by waiting on the row count, clicking the footer, and waiting again; several tests
 * then follow a row into its detail screen. The later tests check the refusal and empty-data
 * branches, and one holds the server's state lock to close screens while their requests are still
 * pending.
 */
package com.solrevan.driverapp.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.AboutActivity;
import com.solrevan.driverapp.activity.AdvanceSettingActivity;
import com.solrevan.driverapp.activity.AlterPwdActivity;
import com.solrevan.driverapp.activity.BindRecordActivity;
import com.solrevan.driverapp.activity.BindTelActivity;
import com.solrevan.driverapp.activity.FeedbackActivity;
import com.solrevan.driverapp.activity.HtmlActivity;
import com.solrevan.driverapp.activity.MoreActivity;
import com.solrevan.driverapp.activity.MyCommentActivity;
import com.solrevan.driverapp.activity.MyInComeActivity;
import com.solrevan.driverapp.activity.NoticeActivity;
import com.solrevan.driverapp.activity.SettingActivity;
import com.solrevan.driverapp.activity.StateActivity;
import com.solrevan.driverapp.activity.TransDetailActivity;
import com.solrevan.driverapp.activity.TransLog1Activity;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.State;

/** The "more" tab and the account screens, against the stand-in server. */
public class MoreJobsTest extends AppTestBase {

	// ---------------------------------------------------------------- helpers

	/** MoreActivity as a tab: its window's container holds the tab bar's notice badge. */
	private MoreActivity startMore() {
		// A plain activity whose only content is a TextView with the tab bar's badge id stands in
		// as the parent window.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TextView badge = new TextView(host);
		badge.setId(R.id.tv_notice_count);
		host.setContentView(badge);
		ActivityController<MoreActivity> c = Robolectric.buildActivity(MoreActivity.class);
		// The container must be set before setup, so that MoreActivity finds the badge through
		// getContainer() while it is created.
		c.get().getWindow().setContainer(host.getWindow());
		return c.setup().get();
	}

	private static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void clickRow(ListView lv, int pos) {
		ListAdapter a = lv.getAdapter();
		// The row view is built fresh for the click, and its item id is passed as the adapter
		// reports it.
		lv.performItemClick(a.getView(pos, null, lv), pos, a.getItemId(pos));
	}

	private static int rowOf(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(text(row(lv, i), R.id.tv_listitem_more_name))) {
				return i;
			}
		}
		// Returns -1 when no row has that label, which the no-recharge test relies on.
		return -1;
	}

	private static int dataRows(ListView lv) {
		// The footer is excluded; before any data arrives there is no adapter, which counts as 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** the screen that the more tab's row opens */
	private static Intent openRow(MoreActivity more, String name) {
		ListView lv = (ListView) more.findViewById(R.id.listview_activity_more);
		clickRow(lv, rowOf(lv, name));
		return shadowOf(more).getNextStartedActivity();
	}

	/** BindTelActivity as the more tab's "推荐下载客户端" row opens it */
	private BindTelActivity bindScreen() {
		// That row opens the binding screen, and the assertion below checks this before building
		// it.
		Intent it = openRow(startMore(), "推荐下载客户端");
		assertEquals(BindTelActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(BindTelActivity.class, it).setup().get();
	}

	private static void bind(BindTelActivity bind, String tel) {
		((EditText) bind.findViewById(R.id.et_activity_bind_tel_tel)).setText(tel);
		bind.findViewById(R.id.btn_activity_bind_tel_bind).performClick();
	}

	private String login(String pwd) throws Exception {
		// Logs in directly over HTTP with the given password and returns the reply's "result"
		// field.
		String cmd = CreateJsonCmd.createCmd("LOGIN", null, new String[] { "1001", pwd, "1" }, "1.0");
		return new JSONObject(CustomerHttpClient.post(new UtilTools(app).getHttpUrl(), cmd)).getString("result");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void moreMenuOffersRechargeAndItsBadgeFollowsTheNoticeBroadcast() {
		loggedInAs("1001");
		sp.edit().putInt("int_unread_notice", 2).commit();
		MoreActivity more = startMore();
		ListView lv = (ListView) more.findViewById(R.id.listview_activity_more);

		// With recharge offered the menu has 10 rows; the test without it sees 9.
		assertEquals(10, lv.getAdapter().getCount());
		assertTrue(rowOf(lv, "账户充值") > 0);
		// The first row carries the unread-notice count next to its name.
		assertEquals("(2条未读)", text(row(lv, 0), R.id.tv_listitem_more_name2));
		// The badge in the parent window is shown while there are unread notices.
		assertEquals(View.VISIBLE, more.getWindow().getContainer().findViewById(R.id.tv_notice_count).getVisibility());

		// as MyReceiver does when a notice is pushed
		sp.edit().putInt("int_unread_notice", 3).commit();
		// The broadcast action string is used exactly as the app registers it.
		app.sendBroadcast(new Intent("android.intent.action.UPDATE_NOTCIE"));
		// The receiver re-reads the stored count, so the row shows 3 after the broadcast.
		waitFor(() -> text(row(lv, 0), R.id.tv_listitem_more_name2).equals("(3条未读)"));

		clickRow(lv, rowOf(lv, "修改密码"));
		assertEquals(AlterPwdActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitAsksThenSendsQuitAndEndsTheSession() {
		loggedInAs("1001");
		// A device id is stored on the server so the quit command can be seen to clear it.
		server.getState().driver("1001").loginImei = "860000000000001";
		// set by the first tab (StateActivity.openService)
		StateActivity.dogService = new Intent("com.solrevan.driverapp.service.DogService").setPackage(app.getPackageName());
		MoreActivity more = startMore();
		ListView lv = (ListView) more.findViewById(R.id.listview_activity_more);

		clickRow(lv, rowOf(lv, "退出"));
		// Exiting asks first; only the positive button sends the quit command.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The server clears the stored device id when it receives the quit command.
		assertEquals("", server.getState().driver("1001").loginImei);
		// The session flag is cleared only after the server answers, so this waits for it.
		waitFor(() -> !sp.getBoolean("sp_is_login", true));
	}

	@Test
	public void commentsShowProfileAndPageIn() {
		loggedInAs("1001");
		sp.edit().putString("str_username", "张师傅").putInt("int_driverlevel", 7).commit();
		for (int i = 0; i < 10; i++) {
			State.Comment c = new State.Comment();
			c.driverbh = "1001";
			c.content = "好评" + i;
			// Dates run from day 10 to day 19, so the seeded comments are the newest.
			c.createTime = "2024-05-1" + i + " 10:00:00";
			c.clientTel = "13700000020";
			c.score = 6;
			server.getState().comments.add(c);
		}
		Intent intent = new Intent(app, MyCommentActivity.class).putExtra("balance", "500.0")
				.putExtra("income_yestoday", "79.2").putExtra("income_month", "79.2");
		MyCommentActivity act = Robolectric.buildActivity(MyCommentActivity.class, intent).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.listview_activity_mycomment);

		assertEquals("张师傅", text(act.getWindow().getDecorView(), R.id.tv_activity_mycomment_name));
		assertEquals("500.0元", text(act.getWindow().getDecorView(), R.id.tv_activity_mycomment_driverbh));
		// The stored level of 7 shows as 3.5 stars.
		assertEquals(3.5f, ((RatingBar) act.findViewById(R.id.rating_activity_mycomment)).getRating(), 0);
		// The first page holds 10 comments; the server already has 2 older ones for this driver.
		waitFor(() -> dataRows(lv) == 10);

		// Clicking the footer's loading label asks for the next page.
		lv.getAdapter().getView(10, null, lv).findViewById(R.id.tv_loading).performClick();
		waitFor(() -> dataRows(lv) == 12);
		View last = row(lv, 10);
		assertEquals("师傅开车很稳", text(last, R.id.tv_listitem_comment_content));
		// The client's phone number is shown with its middle four digits masked.
		assertEquals("137****0011", text(last, R.id.tv_listitem_comment_tel));
		assertEquals(5f, ((RatingBar) last.findViewById(R.id.ratingbar_listitem_comment)).getRating(), 0);
		assertEquals("评论已完全加载", ShadowToast.getTextOfLatestToast());
		// Once everything is loaded, a toast says so and the footer is removed.
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void incomeListsYesterdayLoadsMoreAndARowOpensItsDetail() {
		loggedInAs("1001");
		State.Order h1001 = server.getState().order("H1001");
		for (int i = 1; i <= 40; i++) {
			State.Order o = new State.Order();
			o.orderid = "X" + i;
			o.driverbh = "1001";
			o.status = 5;
			o.driverIncome = 10;
			// Each extra order is settled i seconds before H1001, so H1001 stays first and the
			// extras fill the first page of 40.
			o.settledAt = h1001.settledAt - i * 1000L;
			server.getState().orders.add(o);
		}
		MyInComeActivity act = Robolectric.buildActivity(MyInComeActivity.class,
				new Intent(app, MyInComeActivity.class).putExtra("title", "昨日收入")).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.listview_activity_myincome);
		waitFor(() -> dataRows(lv) == 40);
		assertEquals("单号:H1001", text(row(lv, 0), R.id.tv_listitem_income_orderid));
		// The row shows the driver's income for the order, not its total fee.
		assertEquals("+79.2", text(row(lv, 0), R.id.tv_listitem_income_amount));

		// Position 40 is the footer, and clicking it loads the one remaining order.
		clickRow(lv, 40); // the footer: load more
		waitFor(() -> dataRows(lv) == 41);
		assertEquals(0, lv.getFooterViewsCount());

		clickRow(lv, 0);
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals("H1001", detail.getStringExtra("orderid"));
		TransDetailActivity d = Robolectric.buildActivity(TransDetailActivity.class, detail).setup().get();
		View v = d.getWindow().getDecorView();
		// The detail screen loads the order from the server, so the test waits for the total fee
		// to appear.
		waitFor(() -> text(v, R.id.tv_transdetail_total_fee).equals("99.0元"));
		assertEquals("H1001", text(v, R.id.tv_transdetail_orderid));
		assertEquals("现金99.0", text(v, R.id.tv_transdetail_pay_way));
		assertEquals("79.2元", text(v, R.id.tv_transdetail_income));
		assertEquals("21.5公里", text(v, R.id.tv_transdetail_distance));
	}

	@Test
	public void accountLogPagesAndARowOpensItsDetail() {
		loggedInAs("1001");
		// 39 entries plus the existing ones fill the 40-row first page, leaving one for the next.
		for (int i = 0; i < 39; i++) {
			State.AccountLog l = new State.AccountLog();
			l.driverbh = "1001";
			l.action = "充值";
			l.income = 10;
			l.remark = "操作成功";
			l.dateTime = "2020-01-01 00:00:" + (10 + i);
			server.getState().accountLogs.add(l);
		}
		TransLog1Activity act = Robolectric.buildActivity(TransLog1Activity.class,
				new Intent(app, TransLog1Activity.class).putExtra("title", "余额")).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.listview_transcation_log1);
		waitFor(() -> dataRows(lv) == 40);
		View first = row(lv, 0);
		assertEquals("单号:H1001", text(first, R.id.tv_listitem_translog_orderid));
		// Entries that take money out show a minus sign, and income a plus sign.
		assertEquals("-19.8", text(first, R.id.tv_listitem_translog_amount));
		assertEquals("+47.2", text(row(lv, 1), R.id.tv_listitem_translog_amount));

		lv.getAdapter().getView(40, null, lv).performClick(); // the footer
		waitFor(() -> dataRows(lv) == 41);

		clickRow(lv, 1);
		// The second row belongs to H1002 and opens that order's detail.
		assertEquals("H1002", shadowOf(act).getNextStartedActivity().getStringExtra("orderid"));
	}

	@Test
	public void noticeOpensInHtmlWhichReportsItReadAndTheListMarksIt() {
		loggedInAs("1001");
		sp.edit().putInt("int_unread_notice", 2).commit();
		for (int i = 0; i < 8; i++) {
			State.Notice n = new State.Notice();
			n.id = "1" + i;
			n.title = "旧公告" + i;
			n.content = "内容";
			n.pushTime = "2024-01-0" + (i + 1) + " 08:00:00";
			// The eight older notices are already read by 1001, so only the existing ones are
			// unread.
			n.readBy.add("1001");
			server.getState().notices.add(n);
		}
		NoticeActivity list = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listview_activity_notice);
		// The first page holds 10 notices, with the newest unread one first.
		waitFor(() -> dataRows(lv) == 10);
		assertEquals("安全驾驶", text(row(lv, 0), R.id.tv_listitem_notice_title));
		assertEquals("未读", text(row(lv, 0), R.id.tv_listitem_notice_flag));
		clickRow(lv, 10); // the footer: load more
		waitFor(() -> dataRows(lv) == 11);

		clickRow(lv, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, open).setup().get();
		WebView web = (WebView) html.findViewById(R.id.myorderwebview);
		// The notice page URL is the notice base URL with the notice id appended.
		assertEquals(new UtilTools(app).getNoticeUrl() + "3", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView loads nothing, so the page-finished callback is called by hand; that
		// is where the screen reports the notice as read.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// That notice is the third entry in the server's notice list.
		waitFor(() -> server.getState().notices.get(2).readBy.contains("1001"));

		html.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key sets the HtmlActivity result, and it is handed back to the list as the
		// system would.
		shadowOf(list).receiveResult(open, shadowOf(html).getResultCode(), null);
		assertEquals("已读", text(row(lv, 0), R.id.tv_listitem_notice_flag));
		// The unread count drops from 2 to 1, and the row is marked as read.
		assertEquals(1, sp.getInt("int_unread_notice", -1));
	}

	@Test
	public void faqRowShowsTheServersFaqPageWithoutReporting() throws Exception {
		loggedInAs("1001");
		Intent open = openRow(startMore(), "常见问题");
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, open).setup().get();
		WebView web = (WebView) html.findViewById(R.id.myorderwebview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(new UtilTools(app).getFrequestionUrl(), url);
		// The URL is fetched directly to check that the server really serves the FAQ page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("如何接单?"));
		}
		assertEquals("常见问题", text(html.getWindow().getDecorView(), R.id.tv_include_topbar_title));
		html.findViewById(R.id.btn_include_topbar_back).performClick();
		// The FAQ page reports nothing read; going back just returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(html).getResultCode());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() {
		loggedInAs("1001");
		FeedbackActivity act = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText et = (EditText) act.findViewById(R.id.et_activity_feedback_content);
		View submit = act.findViewById(R.id.btn_activity_feedback_submit);

		// Only spaces counts as empty, so nothing is sent.
		et.setText("   ");
		submit.performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		et.setText("派单再快一点");
		submit.performClick();
		// The screen finishes only after the server has accepted the feedback.
		waitFor(act::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.getState().advices.size());
		assertEquals("派单再快一点", server.getState().advices.get(0).content);
	}

	@Test
	public void screensGoneWhileTheServerAnswersLeaveNoDialogShowing() {
		loggedInAs("1001");
		ActivityController<FeedbackActivity> fb = Robolectric.buildActivity(FeedbackActivity.class).setup();
		((EditText) fb.get().findViewById(R.id.et_activity_feedback_content)).setText("派单再快一点");
		// While the lock is held the server cannot answer, so every request below is still in
		// flight when its screen is destroyed.
		synchronized (server.getState()) { // holds the stand-in's answers
			fb.get().findViewById(R.id.btn_activity_feedback_submit).performClick();
			ActivityController<?>[] screens = { fb, Robolectric.buildActivity(NoticeActivity.class).setup(),
					Robolectric.buildActivity(TransLog1Activity.class).setup(),
					Robolectric.buildActivity(MyInComeActivity.class,
							new Intent(app, MyInComeActivity.class).putExtra("title", "昨日收入")).setup() };
			for (ActivityController<?> c : screens) {
				c.pause().stop().destroy();
			}
			// Each dialog any of these screens showed has to be dismissed when the screen closes,
			// even with its request unanswered.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				assertFalse(d.isShowing());
			}
		}
		// Once the lock is released, the feedback request still reaches the server.
		waitFor(() -> server.getState().advices.size() == 1);
	}

	@Test
	public void newPasswordIsNeededForTheNextLogin() throws Exception {
		loggedInAs("1001");
		AlterPwdActivity act = Robolectric.buildActivity(AlterPwdActivity.class).setup().get();
		((EditText) act.findViewById(R.id.et_activity_alterpwd_newpwd)).setText("654321");
		((EditText) act.findViewById(R.id.et_activity_alterpwd_cf_newpwd)).setText("654321");
		act.findViewById(R.id.btn_activity_alterpwd_submit).performClick();
		// The popup shown after the change is the signal that the server has answered.
		waitFor(() -> shadowOf((android.app.Application) app).getLatestPopupWindow() != null);

		assertEquals("1", login("123456"));
		// A login result of 0 means accepted and 1 refused, so the old password no longer works.
		assertEquals("0", login("654321"));
	}

	@Test
	public void recommendRowBindsAClientAndTheTopBarListsTheBindings() {
		loggedInAs("1001");
		BindTelActivity bind = bindScreen();
		bind(bind, "13900000002");
		waitFor(() -> "绑定成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The server already holds two bindings, so the new one is at index 2.
		assertEquals("13900000002", server.getState().bindings.get(2).clientTel);

		bind.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		Intent it = shadowOf(bind).getNextStartedActivity();
		assertEquals(BindRecordActivity.class.getName(), it.getComponent().getClassName());
		BindRecordActivity rec = Robolectric.buildActivity(BindRecordActivity.class, it).setup().get();
		ListView lv = (ListView) rec.findViewById(R.id.listview_activity_bindrecord_bind);
		waitFor(() -> lv.getAdapter() != null);
		// The record list shows both earlier bindings plus the new one.
		assertEquals(3, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("139****0001", text(first, R.id.tv_listitem_bindrecord_tel));
		// Each binding shows whether the reward has been given, with its amount.
		assertEquals("已获赠(10.0元)", text(first, R.id.tv_listitem_bindrecord_state));
		assertEquals("未获赠", text(row(lv, 1), R.id.tv_listitem_bindrecord_state));
		assertEquals("139****0002", text(row(lv, 2), R.id.tv_listitem_bindrecord_tel));
	}

	@Test
	public void settingSwitchesToggleAndStore() {
		// The auto-notice switch starts off, while the video switch is on by default.
		sp.edit().putBoolean("SP_IS_AUTONOTICE", false).commit();
		SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView video = (TextView) act.findViewById(R.id.tv_activity_setting_video);
		TextView notice = (TextView) act.findViewById(R.id.tv_activity_setting_notice);
		assertEquals(R.drawable.ic_losses_off, shadowOf(notice.getBackground()).getCreatedFromResId());

		act.findViewById(R.id.linear_activity_setting_video).performClick();
		// Each click flips the stored value and swaps the switch image to match it.
		assertFalse(sp.getBoolean("sp_is_autoplayvideo", true));
		assertEquals(R.drawable.ic_losses_off, shadowOf(video.getBackground()).getCreatedFromResId());

		act.findViewById(R.id.linear_activity_setting_notice).performClick();
		assertTrue(sp.getBoolean("SP_IS_AUTONOTICE", false));
		assertEquals(R.drawable.ic_losses_on, shadowOf(notice.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsVersionAndItsCodeOpensAdvancedSettings() {
		AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", text(act.getWindow().getDecorView(), R.id.versiontvv));

		// A wrong code starts nothing and shows a toast.
		assertNull(enterCode(act, "123"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(AdvanceSettingActivity.class.getName(), enterCode(act, "915").getComponent().getClassName());
	}

	private static Intent enterCode(AboutActivity act, String code) {
		act.findViewById(R.id.rlay_about_set).performClick();
		// The code is typed into the dialog's EditText view, and the positive button checks it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(act).getNextStartedActivity();
	}

	// ---------------------------------------------------------------- rules and error branches

	@Test
	public void menuWithoutAlipayHasNoRechargeAndNoUnreadHidesTheBadge() {
		loggedInAs("1001");
		// An unread count of -1 clears the row's count text and hides the badge.
		sp.edit().putInt("int_unread_notice", -1).commit();
		// The static flag is restored in finally, so later tests still see the recharge row.
		MyConstants.is_ADD_Alipay = false;
		try {
			MoreActivity more = startMore();
			ListView lv = (ListView) more.findViewById(R.id.listview_activity_more);
			assertEquals(9, lv.getAdapter().getCount());
			assertEquals(-1, rowOf(lv, "账户充值"));
			assertEquals("", text(row(lv, 0), R.id.tv_listitem_more_name2));
			assertEquals(View.GONE, more.getWindow().getContainer().findViewById(R.id.tv_notice_count).getVisibility());
		} finally {
			MyConstants.is_ADD_Alipay = true;
		}
	}

	@Test
	public void listsWithoutRecordsShowTheirEmptyMessages() {
		// Driver 1002 has no comments, income or account records on the server.
		loggedInAs("1002");
		MyCommentActivity comments = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		MyInComeActivity income = Robolectric.buildActivity(MyInComeActivity.class,
				new Intent(app, MyInComeActivity.class).putExtra("title", "昨日收入")).setup().get();
		// Opened without a title extra, it still shows its empty message.
		TransLog1Activity log = Robolectric.buildActivity(TransLog1Activity.class).setup().get();
		View none = comments.findViewById(R.id.linear_activity_mycomment_nocomment);
		TextView incomeNone = (TextView) income.findViewById(R.id.tv_activity_myincome_none);
		TextView logNone = (TextView) log.findViewById(R.id.tv_transcation_log1_none);
		waitFor(() -> none.getVisibility() == View.VISIBLE && incomeNone.getVisibility() == View.VISIBLE
				&& logNone.getVisibility() == View.VISIBLE);
		assertEquals("您昨天没有收入哦!", incomeNone.getText().toString());
		assertEquals("抱歉,没有您的账号交易记录", logNone.getText().toString());
	}

	@Test
	public void passwordEntriesMustBeFilledAndMatch() {
		loggedInAs("1001");
		AlterPwdActivity act = Robolectric.buildActivity(AlterPwdActivity.class).setup().get();
		EditText pwd = (EditText) act.findViewById(R.id.et_activity_alterpwd_newpwd);
		EditText cf = (EditText) act.findViewById(R.id.et_activity_alterpwd_cf_newpwd);
		View submit = act.findViewById(R.id.btn_activity_alterpwd_submit);

		// Submitting with both fields empty is refused before anything is sent.
		submit.performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		pwd.setText("654321");
		cf.setText("654320");
		submit.performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		// The server still holds the old password, so neither refused attempt reached it.
		assertEquals("123456", server.getState().driver("1001").password);
	}

	@Test
	public void bindRefusesBadNumbersAndReportsServerRefusals() {
		loggedInAs("1001");
		BindTelActivity bind = bindScreen();
		bind(bind, "");
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		bind(bind, "1390000");
		assertEquals("请输入有效手机号", ShadowToast.getTextOfLatestToast());
		// Empty and seven-digit numbers are refused on the device: the server still has only its
		// two bindings.
		assertEquals(2, server.getState().bindings.size());

		// This number is already bound, and the server's refusal is shown as a toast.
		bind(bind, "13900000001");
		waitFor(() -> "该手机号已被绑定!".equals(ShadowToast.getTextOfLatestToast()));
		// The server refuses a number that has already placed an order from the client app.
		bind(bind, "13900000009");
		waitFor(() -> "该号码已使用过客户端下单!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
