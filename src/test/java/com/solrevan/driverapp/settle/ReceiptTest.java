/*
 * Settles one order on a device whose model is set to M488 and checks the receipt sent to the
 * serial port. The order comes from OrderTestBase, with its start time, distance, drive price and
 * wait price set. The settle click and the confirm click send the order to the server. Once the
 * one-button message appears, the captured bytes are decoded as GBK and searched for the order,
 * driver, time, distance and amount lines.
 */
package com.solrevan.driverapp.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.SettleActivity;
import com.solrevan.driverapp.driving.OrderTestBase;
import com.solrevan.driverapp.model.OrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.Charset;

import android_serialport_api.SerialPort;

public class ReceiptTest extends OrderTestBase {

	@Test
	public void settlementOnThePrinterDevicePrintsTheReceipt() {
		ShadowBuild.setModel("M488");
		// The print buffer is static, so it is reset first to make sure only this test's bytes are
		// read.
		SerialPort.printed().reset();
		// The driver name on the receipt comes from this stored username.
		sp.edit().putString("str_username", "王师傅").commit();
		OrderInfo o = currentOrder();
		o.card = o.tel;
		o.startTime = "2024-05-01 21:30:00";
		o.distacne = 12.4;
		o.djPrice = 44;
		o.waitPrice = 5;
		Activity settle = Robolectric.buildActivity(SettleActivity.class,
				new Intent(app, SettleActivity.class).putExtra("OrderInfo", o)).setup().get();
		click(settle, R.id.nextbtn1);
		clickInPopup(R.id.btn_pop_dialog_style1_pos);
		waitFor(() -> popup().getContentView().findViewById(R.id.btn_pop_dialog_style2_pos) != null);

		assertEquals("订单结算成功!", text(popup().getContentView(), R.id.tv_pop_dialog_style2_msg));
		assertEquals(5, server.getState().order("O1001").status);
		String receipt = new String(SerialPort.printed().toByteArray(), Charset.forName("GBK"));
		assertTrue(receipt, receipt.contains("订单编号：O1001\n代驾司机：王师傅"));
		assertTrue(receipt, receipt.contains("开始时间：2024-05-01 21:30:00\n代驾里程：12.4公里"));
		// 49.0 is the djPrice of 44 plus the waitPrice of 5, all of it paid in cash.
		assertTrue(receipt, receipt.contains("    现金: 49.0元\n    应付：49.0元"));
	}
}
