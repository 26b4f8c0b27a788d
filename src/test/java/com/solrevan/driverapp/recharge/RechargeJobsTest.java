/*
 * Drives the recharge screen under Robolectric against the test server held by AppTestBase. Each
 * screen test logs in as driver 1001, opens the screen, and then checks both the toasts shown and
 * the recharge records the server keeps. A recharge whose payment step is cancelled still leaves
 * one unpaid record, and the driver's balance stays at 500. An account with a space or an unknown
 * number leaves no record at all. The last test signs an order string with Rsa and checks the
 * signature against the server's own key pair.
 */
package com.solrevan.driverapp.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevan.driverapp.AppTestBase;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.alipay.AlipayActivity;
import com.solrevan.driverapp.alipay.Rsa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Signature;

import standin.State;

/** Recharge through the Alipay stand-in (AlipayActivity, from the more tab). */
public class RechargeJobsTest extends AppTestBase {

	/** Opens the screen as MoreActivity does for its "账户充值" row. */
	private AlipayActivity open() {
		// The login must come before the activity is built, because the account field already
		// holds this driver number right after setup.
		loggedInAs("1001");
		return Robolectric.buildActivity(AlipayActivity.class, new Intent(app, AlipayActivity.class)).setup().get();
	}

	@Test
	public void rechargeGetsOrderSignsItAndShowsUnpaidResult() {
		AlipayActivity a = open();
		assertEquals("1001", ((EditText) a.findViewById(R.id.et_activity_alipay_account)).getText().toString());
		a.findViewById(R.id.tv_activity_alipay_amount).performClick();
		// Item index 2 of the amount list is the 500 yuan choice, as the next assertion confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("500元", ((TextView) a.findViewById(R.id.tv_activity_alipay_amount)).getText().toString());

		a.findViewById(R.id.btn_activity_alipay_submit).performClick();
		// The payment result arrives asynchronously, so the test polls for the cancelled-payment
		// toast instead of reading it at once.
		waitFor(() -> "支付未完成,用户取消".equals(ShadowToast.getTextOfLatestToast()));

		State.Recharge r = server.getState().recharges.get(0);
		assertEquals("1001", r.driverBh);
		assertEquals(500, r.amount, 0);
		// An order that was fetched but not paid is kept unpaid and credits nothing to the
		// balance.
		assertFalse(r.paid);
		assertEquals(500, server.getState().driver("1001").balance, 0);
	}

	@Test
	public void accountWithSpacesOrUnknownIsRefused() {
		AlipayActivity a = open();
		EditText account = (EditText) a.findViewById(R.id.et_activity_alipay_account);
		account.setText("1001 ");
		a.findViewById(R.id.btn_activity_alipay_submit).performClick();
		// The trailing space is refused on the device before any request is sent, so no waiting is
		// needed here.
		assertEquals("司机编号不允许添加空格", ShadowToast.getTextOfLatestToast());

		account.setText("9999");
		a.findViewById(R.id.btn_activity_alipay_submit).performClick();
		// The unknown driver is refused through the server's reply, which is why this case is
		// polled and leaves the recharge list empty.
		waitFor(() -> "系统繁忙,请稍后再试.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.getState().recharges.isEmpty());
	}

	@Test
	public void orderSignatureVerifiesWithTheServersKey() throws Exception {
		State st = server.getState();
		String info = "partner=\"2088000000000000\"&total_fee=\"500.00\"";
		// Rsa.sign takes the private key as unwrapped Base64 of its encoded form. The standard
		// SHA1withRSA verifier then checks the decoded signature over the same UTF-8 bytes with
		// the matching public key.
		String sign = Rsa.sign(info, Base64.encodeToString(st.keys.getPrivate().getEncoded(), Base64.NO_WRAP));
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(st.keys.getPublic());
		v.update(info.getBytes("UTF-8"));
		assertTrue(v.verify(Base64.decode(sign, Base64.DEFAULT)));
	}
}
