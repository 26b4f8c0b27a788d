/*
 * Walks through the settlement screens with orders built by drivenOrder. It checks the prices each
 * screen shows, the OrderInfo each passes on, and what the test server records. FillFeeActivity
 * prices by distance and FillFee2Activity prices by time, and each reprices when a field is
 * edited. VouchersActivity and MMbCardActivity return a voucher or card result, which
 * SettleActivity receives through receiveResult. confirmSettlement drives the two popups and waits
 * for the server's reply. Tests that change the static MyConstants.t_Is_Enable_Yijia rely on the
 * @After method to set it back to true.
 */
package com.solrevan.driverapp.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.solrevan.driverapp.Lib_Constants;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.FillFee2Activity;
import com.solrevan.driverapp.activity.FillFeeActivity;
import com.solrevan.driverapp.activity.MMbCardActivity;
import com.solrevan.driverapp.activity.SettleActivity;
import com.solrevan.driverapp.activity.VouchersActivity;
import com.solrevan.driverapp.driving.OrderTestBase;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.zxing.CaptureActivity;
import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import standin.State;

public class SettleJobsTest extends OrderTestBase {

	@After
	public void bargainingOn() {
		MyConstants.t_Is_Enable_Yijia = true;
	}

	@Test
	public void distanceFeeScreenRepricesAnEditedDistanceAndOpensSettlement() {
		Activity fee = open(FillFeeActivity.class, drivenOrder(12.4, 44, 1200, 700));
		assertEquals("O1001", text(fee, R.id.userord));
		assertEquals("会员", text(fee, R.id.tv_activity_fillfee_type));
		// 700 seconds of waiting are shown as 0 hours, 11 minutes and 40 seconds.
		assertEquals("0 小时11 分钟40 秒", text(fee, R.id.tv_billingmode_nor_waittime));
		assertEquals("44.0", text(fee, R.id.et_activity_fillfee_price));
		assertEquals("0", text(fee, R.id.ddjety)); // 12 started minutes: within the member's 15 free
		((EditText) fee.findViewById(R.id.djdistance)).setText("20.5");
		assertEquals("74", text(fee, R.id.et_activity_fillfee_price)); // 29 + 3 started 5 km at 15
		((EditText) fee.findViewById(R.id.ddjety)).setText("."); // a lone point: no wait fee

		click(fee, R.id.btn_activity_fillfee_next);
		OrderInfo next = nextOrder(fee, SettleActivity.class);
		assertEquals(20.5, next.distacne, 0);
		assertEquals(74, next.djPrice, 0);
		assertEquals(0, next.waitPrice, 0);
	}

	@Test
	public void distanceFeeScreenWithoutADistancePriceTakesANumberForTheAmount() {
		server.getState().rules.getAsJsonObject("1").add("rule_value", new JsonArray()); // the member's rules price nothing
		Activity fee = open(FillFeeActivity.class, drivenOrder(12.4, 0, 1200, 0));
		((EditText) fee.findViewById(R.id.djdistance)).setText("20.5");
		EditText price = (EditText) fee.findViewById(R.id.et_activity_fillfee_price);
		// Only the class bits of the input type are compared, so the check holds whatever flags
		// the field also carries.
		assertEquals(InputType.TYPE_CLASS_NUMBER, price.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void timeFeeScreenRepricesEditedHoursAndOpensSettlement() {
		server.getState().order("O1001").user_type = 4; // hotel customer: priced by time
		Activity fee = open(FillFee2Activity.class, drivenOrder(0, 50, 125, 1300));
		// 125 seconds of driving count as 3 started minutes, and 1300 seconds of waiting (21
		// minutes 40 seconds) show as 22.
		assertEquals("3", text(fee, R.id.et_activity_fillfee2_minute)); // started minutes count
		assertEquals("22", text(fee, R.id.et_activity_fillfee2_wait_minute));
		assertEquals("50", text(fee, R.id.et_activity_fillfee2_dj_fee));
		assertEquals("10", text(fee, R.id.et_activity_fillfee2_wait_fee)); // 10 free, one full 10 at 10
		((EditText) fee.findViewById(R.id.et_activity_fillfee2_hour)).setText("1");
		assertEquals("90", text(fee, R.id.et_activity_fillfee2_dj_fee)); // 50 + 2 started half hours at 20
		((EditText) fee.findViewById(R.id.et_activity_fillfee2_wait_fee)).setText("-"); // cleared: no wait fee
		// The cleared wait fee is handled on the main looper, so the looper is idled before the
		// next button is clicked.
		ShadowLooper.idleMainLooper();

		click(fee, R.id.btn_activity_fillfee2_next);
		OrderInfo next = nextOrder(fee, SettleActivity.class);
		// The edited 1 hour plus the 3 minutes gives 63 minutes, stored in seconds as 3780.
		assertEquals(63 * 60, next.djTimeInMissis);
		assertEquals(90, next.djPrice, 0);
		assertEquals(0, next.waitPrice, 0);
	}

	@Test
	public void voucherTypedOrScannedIsKeptForTheOrderAndCashSettlesTheRest() throws Exception {
		Activity vou = Robolectric.buildActivity(VouchersActivity.class,
				new Intent(app, VouchersActivity.class).putExtra("orderid", "O1001")).setup().get();
		EditText bh = (EditText) vou.findViewById(R.id.et_activity_vouchers_bh);
		// Q1002 is refused by the server as an invalid voucher.
		bh.setText("Q1002");
		click(vou, R.id.btn_activity_vouchers_yes);
		waitFor(() -> "无效的卡券".equals(toast()));
		click(vou, R.id.rlay_activity_vouchers_1);
		Intent scan = shadowOf(vou).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// One 200 by 200 frame holding the QR code of Q1001 goes to the scanner, together with a
		// camera whose preview size matches, so the frame can be read.
		capture.onPreviewFrame(qrFrame("Q1001", 200), previewCamera(200));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(vou).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		// Port 1 makes the check request fail, which gives the verification-failed toast. The real
		// port is written back before the retry.
		sp.edit().putString(Lib_Constants.SP_STR_CONFIG_PORT, "1").commit(); // the server out of reach
		click(vou, R.id.btn_activity_vouchers_yes);
		waitFor(() -> "卡券验证失败".equals(toast()));
		sp.edit().putString(Lib_Constants.SP_STR_CONFIG_PORT, String.valueOf(server.getPort())).commit();
		click(vou, R.id.btn_activity_vouchers_yes); // the same number again
		waitFor(vou::isFinishing);
		assertEquals(1, shadowOf(vou).getResultCode());
		// The screen ends with result code 1 and a voucher value of 50 for Q1001.
		assertEquals(50, shadowOf(vou).getResultIntent().getDoubleExtra("vouchersValue", 0), 0);

		OrderInfo order = drivenOrder(20.5, 74, 1200, 700);
		order.waitPrice = 10;
		Activity settle = open(SettleActivity.class, order);
		assertEquals("84.0元", text(settle, R.id.tv_activity_settle_totalsum));
		assertEquals("50.0元", text(settle, R.id.tv_activity_settle_vou_value));
		// 74 for driving plus 10 for waiting gives 84. The 50 voucher leaves 34 to be paid in
		// cash.
		assertEquals("34.0元", text(settle, R.id.tv_activity_settle_pay_value));
		confirmSettlement(settle);
		State st = server.getState();
		State.Order o = st.order("O1001");
		assertEquals(5, o.status);
		assertEquals("现金34.0 代金券50.0", o.paymodeText);
		assertTrue(st.coupons.get(0).used);
		// The cash the driver collected is taken from the balance, and the order's income is added
		// to it.
		assertEquals(500 + o.driverIncome - 34, st.driver("1001").balance, 0.001);
		clickInPopup(R.id.btn_pop_dialog_style2_pos);
		assertTrue(settle.isFinishing());
	}

	@Test
	public void voucherDroppedOnTheVoucherScreenIsNotSettled() {
		Activity settle = open(SettleActivity.class, drivenOrder(12.4, 44, 1200, 0));
		for (String bh : new String[] { "Q1001", "Q1002" }) { // a good voucher, then an invalid one and back
			click(settle, R.id.linear_activity_settle_vouchers);
			Intent intent = shadowOf(settle).getNextStartedActivityForResult().intent;
			Activity vou = Robolectric.buildActivity(VouchersActivity.class, intent).setup().get();
			((EditText) vou.findViewById(R.id.et_activity_vouchers_bh)).setText(bh);
			click(vou, R.id.btn_activity_vouchers_yes);
			// A valid voucher finishes the screen, while an invalid one only shows a toast, so the
			// wait accepts either outcome.
			waitFor(() -> vou.isFinishing() || "无效的卡券".equals(toast()));
			if (!vou.isFinishing()) {
				// Leaving by back press returns no voucher, and this drops the one chosen on the
				// first pass.
				vou.onBackPressed();
			}
			shadowOf(settle).receiveResult(intent, shadowOf(vou).getResultCode(), shadowOf(vou).getResultIntent());
		}
		assertEquals("44.0元", text(settle, R.id.tv_activity_settle_pay_value));
		confirmSettlement(settle);
		assertEquals("现金44.0", server.getState().order("O1001").paymodeText);
		// The voucher chosen first and then dropped stays unused on the server.
		assertFalse(server.getState().coupons.get(0).used);
	}

	@Test
	public void memberCardPaysItsBalanceAndCashTheRest() {
		MyConstants.t_Is_Enable_Yijia = false; // pay way can be chosen
		// This code is set beforehand so that the settle screen can show it as the customer's last
		// SMS code.
		server.getState().member("13800000001").code = "4321";
		Activity settle = open(SettleActivity.class, drivenOrder(101, 0, 7200, 0));
		click(settle, R.id.btn_activity_settle_payway);
		waitFor(() -> popup() != null && popup().isShowing()); // the pay ways the server gives
		clickInPopup(R.id.tv_pop_payway_mmbcard);
		IntentForResult started = shadowOf(settle).getNextStartedActivityForResult();
		assertEquals("会员卡", started.intent.getStringExtra("title"));
		Activity card = Robolectric.buildActivity(MMbCardActivity.class, started.intent).setup().get();
		((EditText) card.findViewById(R.id.et_activity_mmbcard_account)).setText("13800000001");
		((EditText) card.findViewById(R.id.et_activity_mmbcard_pwd)).setText("888888");
		click(card, R.id.btn_activity_mmbcard_yes);
		waitFor(card::isFinishing);
		shadowOf(settle).receiveResult(started.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		assertEquals("会员卡(13800000001)", text(settle, R.id.tv_activity_settle_pay_payway));
		// The member label changes only after the card result has been handled asynchronously, so
		// it is polled.
		waitFor(() -> "会员(余额:300.0元)".equals(text(settle, R.id.tv_activity_settle_type)));
		assertEquals("4321", text(settle, R.id.tv_activity_settle_vericode)); // the customer's last SMS code
		assertEquals(View.VISIBLE, settle.findViewById(R.id.linear_activity_settle_vericode).getVisibility());
		assertEquals("314.0元", text(settle, R.id.tv_activity_settle_totalsum)); // 29 + 19 started 5 km at 15

		click(settle, R.id.nextbtn1);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		waitFor(() -> popup().getContentView().findViewById(R.id.btn_pop_mixsettle_yes) != null);
		// The total of 314, minus the card balance of 300, leaves 14 to be paid in cash.
		assertTrue(text(popup().getContentView(), R.id.tv_pop_mixsettle_info).contains("另需支付现金￥14.0元"));
		clickInPopup(R.id.btn_pop_mixsettle_yes);
		waitFor(() -> server.getState().order("O1001").status == 5);
		assertEquals("现金14.0 会员卡300.0", server.getState().order("O1001").paymodeText);
		// The card pays its whole balance, leaving it at 0.
		assertEquals(0, server.getState().member("13800000001").balance, 0);
	}

	@Test
	public void choosingCashReloadsTheRulesAsNonMember() {
		MyConstants.t_Is_Enable_Yijia = false;
		Activity settle = open(SettleActivity.class, drivenOrder(12.4, 44, 1200, 0));
		assertEquals("会员", text(settle, R.id.tv_activity_settle_type));
		click(settle, R.id.btn_activity_settle_payway);
		waitFor(() -> popup() != null && popup().isShowing());
		clickInPopup(R.id.tv_pop_payway_cash);
		// The success toast marks the end of the rules reload.
		waitFor(() -> "校对成功".equals(toast()));
		assertEquals("非会员", text(settle, R.id.tv_activity_settle_type));
		assertEquals("59.0元", text(settle, R.id.tv_activity_settle_totalsum)); // day rate at 21:30: 39 + 20
		// The reload also changes the order's user_type on the server.
		assertEquals(2, server.getState().order("O1001").user_type);
	}

	@Test
	public void memberCardScreenChecksTheCardAndKeepsItForTheOrder() {
		Intent intent = new Intent(app, MMbCardActivity.class).putExtra("title", "会员卡").putExtra("orderid", "O1001").putExtra("type", 1);
		Activity card = Robolectric.buildActivity(MMbCardActivity.class, intent).setup().get();
		((EditText) card.findViewById(R.id.et_activity_mmbcard_account)).setText("13800000001");
		((EditText) card.findViewById(R.id.et_activity_mmbcard_pwd)).setText("000000");
		click(card, R.id.btn_activity_mmbcard_yes);
		// A wrong password only shows a toast and keeps the screen open.
		waitFor(() -> "校对未通过".equals(toast()));
		assertFalse(card.isFinishing());
		((EditText) card.findViewById(R.id.et_activity_mmbcard_pwd)).setText("888888");
		click(card, R.id.btn_activity_mmbcard_yes);
		waitFor(card::isFinishing);
		assertEquals(1, shadowOf(card).getResultCode());
		assertEquals(1, shadowOf(card).getResultIntent().getIntExtra("result", -1));

		// opened again for the order after a cancel: card and password kept, no countdown running
		ActivityController<MMbCardActivity> reopened = Robolectric.buildActivity(MMbCardActivity.class, intent.putExtra("isKeepon", true)).setup();
		Activity again = reopened.get();
		assertEquals("13800000001", text(again, R.id.et_activity_mmbcard_account));
		assertEquals("888888", text(again, R.id.et_activity_mmbcard_pwd));
		assertTrue(again.findViewById(R.id.btn_activity_mmbcard_getcap).isEnabled());
		// a code asked for there (after the check, so no countdown runs at the reopening above)
		((EditText) again.findViewById(R.id.et_activity_mmbcard_account)).setText("1380000");
		click(again, R.id.btn_activity_mmbcard_getcap);
		// A seven-digit number is refused on the device before any request is sent.
		assertEquals("手机号码不对哦", toast());
		((EditText) again.findViewById(R.id.et_activity_mmbcard_account)).setText("13800000001");
		click(again, R.id.btn_activity_mmbcard_getcap);
		waitFor(() -> "发送成功".equals(toast()));
		assertTrue(server.getState().member("13800000001").code != null);
		assertFalse(again.findViewById(R.id.btn_activity_mmbcard_getcap).isEnabled()); // counting down
		reopened.pause().stop().destroy(); // its countdown stops here, not in a later test
	}

	@Test
	public void settlementRefusedOrAlreadyDoneIsShown() {
		Activity settle = open(SettleActivity.class, drivenOrder(12.4, 44, 1200, 0));
		State.Order o = server.getState().order("O1001");
		o.driverbh = "1002"; // no longer this driver's order
		confirmSettlement(settle);
		assertEquals("提交失败，请重新提交！", text(popup().getContentView(), R.id.tv_pop_dialog_style2_msg));
		o.driverbh = "1001";
		// Status 5 marks the order as already settled, which gives the already-settled message
		// instead of the refusal.
		o.status = 5;
		confirmSettlement(settle);
		assertEquals("订单已结算,点击确定返回!", text(popup().getContentView(), R.id.tv_pop_dialog_style2_msg));
	}

	/** a camera preview frame (NV21) that shows the QR code of the text */
	private static byte[] qrFrame(String text, int size) throws WriterException {
		// The frame uses NV21 layout: size times size luma bytes, then half as many chroma bytes.
		// For a size of 200 that is 40000 plus 20000, or 60000 bytes. Only the luma is filled (0
		// for dark modules and 255 for light ones), and the chroma stays zero.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		byte[] yuv = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Luma is stored row-major, so pixel (x, y) sits at y times size plus x.
				yuv[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return yuv;
	}

	private static Camera previewCamera(int size) {
		// The preview size is set on the camera to match the frame, because the scanner reads the
		// frame's dimensions from this camera.
		Camera cam = Camera.open();
		Camera.Parameters p = cam.getParameters();
		p.setPreviewSize(size, size);
		cam.setParameters(p);
		return cam;
	}

	/** the order as the driving screen hands it on (MyOrderHelp.gotoDriving sets the card) */
	private OrderInfo drivenOrder(double km, double djPrice, int djSeconds, int waitSeconds) {
		// The start time is fixed at 21:30, which the cash test relies on for its day rate. Both
		// time fields take seconds here: 1200 reads as 20 minutes and 700 as 11 minutes 40
		// seconds.
		OrderInfo o = currentOrder();
		o.card = o.tel;
		o.startTime = "2024-05-01 21:30:00";
		o.distacne = km;
		o.djPrice = djPrice;
		o.djTimeInMissis = djSeconds;
		o.waitTimeInMillis = waitSeconds;
		return o;
	}

	private Activity open(Class<? extends Activity> screen, OrderInfo order) {
		// The order travels as the OrderInfo extra, and setup runs the screen through to resumed.
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("OrderInfo", order)).setup().get();
	}

	private static OrderInfo nextOrder(Activity from, Class<?> screen) {
		// Takes the next started intent, checks that it targets the expected screen, and returns
		// the OrderInfo it carries.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return (OrderInfo) next.getSerializableExtra("OrderInfo");
	}

	/** settle, confirm, and wait for the server's answer (a one-button message) */
	private void confirmSettlement(Activity settle) {
		click(settle, R.id.nextbtn1);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		// The one-button message replaces the two-button confirm popup, so the appearance of its
		// button marks the server's reply.
		waitFor(() -> popup().getContentView().findViewById(R.id.btn_pop_dialog_style2_pos) != null);
	}
}
