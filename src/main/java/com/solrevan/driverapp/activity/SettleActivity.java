/*
 * Settles the fare of one order from an OrderInfo passed in the intent. The total is djPrice +
 * waitPrice + an optional hotel fee, and the payable amount is that total less any voucher. The
 * driver picks cash, 挂账 or 会员卡 in a popup, and card entry and vouchers come back from
 * MMbCardActivity (request 100) and VouchersActivity (request 101). On confirm, the pay-way label
 * and vouNum are turned into pay-mode and pay-rule strings for the command sent by SettleHelp, and
 * onSettle acts on the server's result code. Async results are posted to UIHandler, which shows
 * the success popup (msg_1), re-checks the user type when the label becomes 现金 (msg_2) and fetches
 * the verification code (msg_4).
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.dao.TypeChangedListener;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.help.SettleHelp;
import com.solrevan.driverapp.help.TypeChangeTask;
import com.solrevan.driverapp.model.EnumJiesuanType;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.model.UserOtherInfo;
import com.solrevan.driverapp.myenum.JiesuanType;
import com.solrevan.driverapp.myenum.UserType;
import com.solrevan.driverapp.task.SettleTask;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 费用结算
 */
public class SettleActivity extends BaseActivity implements View.OnClickListener,
		SettleHelp.OnGetUserTypeListener, SettleHelp.OnSettleListener, TypeChangedListener,
		SettleTask.SettleTaskCallBack {
	/**
	 * Log tag used by the msg_4 branch of UIHandler.
	 */
	private static final String TAG = "SettleActivity";
	protected static final int UPDATE_TEXT = 0;
	private OrderInfo mOrderInfo;

	private Button nextBtn;
	private TextView tvSum, tvType, tvPayway, tvPayValue, tvVouValue, tvVeri;
	private LinearLayout layPayWay, layVouchers, layVeriCode;
	private View veriLine;
	// 弹出窗口
	private PopupWindow popPayway, popMsgDialog, popMixSettle1;

	/**
	 * Set to true only when cash is chosen from the popup or forced by a zero card balance, just
	 * before rebuildDefaultOrderFee; OnTypeChanged recomputes the price only while it is true and
	 * then clears it.
	 */
	private boolean xianjinDorebuildSumPrice = false;

	/**
	 * Filled in beforeTextChanged so afterTextChanged can post msg_2 only when the pay-way label
	 * really changes.
	 */
	private String strOldPayway;

	// 总金额
	private double _totalAmount = 0;

	/**
	 * Voucher amount subtracted from _totalAmount to get the payable value; 0 means no voucher.
	 */
	private double vouValue = 0;
	/**
	 * Non-null only while a voucher is applied; getPayMode and getPayRule add the voucher segment
	 * only in that case.
	 */
	private String vouNum;
	private UtilTools tools;
	private SettleHelp help;

	/**
	 * Used by rebuildDefaultOrderFee as the card for the cash type change, with
	 * MyConstants.QC_CREATEORDER_TEL when it is null or empty.
	 */
	private String oldtel; // 缓存原手机号
	private int oldusertype; // 缓存用户类型

	/**
	 * Last result code from MMbCardActivity; -2 (closed without verifying) makes gotoMMbActivity
	 * send isKeepon on the next visit.
	 */
	private int MMbCardActivity_RESULTCODE = 0;

	/**
	 * Set from the stored card in initValue or from the MMbCardActivity result; an empty payPwd
	 * keeps the "(点击验证码)" label after a -2 result.
	 */
	private String payCard, payPwd; // 挂账或会员卡的卡号和密码

	/**
	 * init must run first, because addListener and initValue use the views and helpers it sets up.
	 * The text watcher is attached before initValue sets the pay-way label, so that change also
	 * goes through msg_2.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settle);
		initTopBar("结算", R.drawable.ic_back, R.drawable.ic_price_list, this);

		init();
		addListener();
		initValue();
	}

	/**
	 * The intent is read first, because the remark view and everything after it need mOrderInfo.
	 */
	private void init() {
		getValueFromIntent();

		tools = new UtilTools(this);
		help = new SettleHelp(this, tools);
		help.setOnGetUserTypeListener(this);
		help.setOnSettleListener(this);

		nextBtn = (Button) findViewById(R.id.nextbtn1);
		((TextView) findViewById(R.id.tv_activity_settle_remark))
				.setText(mOrderInfo.remark);
		tvSum = (TextView) findViewById(R.id.tv_activity_settle_totalsum);
		layPayWay = (LinearLayout) findViewById(R.id.btn_activity_settle_payway);
		layVouchers = (LinearLayout) findViewById(R.id.linear_activity_settle_vouchers);
		layVeriCode = (LinearLayout) findViewById(R.id.linear_activity_settle_vericode);

		tvType = (TextView) findViewById(R.id.tv_activity_settle_type);
		tvPayway = (TextView) findViewById(R.id.tv_activity_settle_pay_payway);
		tvPayValue = (TextView) findViewById(R.id.tv_activity_settle_pay_value);
		tvVouValue = (TextView) findViewById(R.id.tv_activity_settle_vou_value);
		tvVeri = (TextView) findViewById(R.id.tv_activity_settle_vericode);
		veriLine = findViewById(R.id.v_activity_settle_vericode);

		// The verification-code row stays hidden until onGetvericodeResult returns a code that is
		// not blank.
		hiddenVersionCodeView();
	}

	private void hiddenVersionCodeView() {
		veriLine.setVisibility(View.GONE);
		layVeriCode.setVisibility(View.GONE);
	}

	/**
	 * Fills the screen from the order: the type label, the sums, a stored card for types 0, 1, 3
	 * and 5 when t_Is_Enable_Yijia is off, and a stored voucher. For types 0, 3 and 5 the label
	 * reads 挂账.
	 */
	private void initValue() {
		oldtel = mOrderInfo.yuyueTel;
		oldusertype = mOrderInfo.user_type;

		String companyClientName = mOrderInfo.companyClientName;
		String companyClientFull = "";
		if (!companyClientName.trim().equals("")
				&& !companyClientName.trim().equals("null")) {
			companyClientFull = "(" + companyClientName.trim() + ")";
		}

		setType(mOrderInfo.user_type);
		setSumDjPrice();

		// "null" is passed as the fallback, so the check below treats the string "null" as no
		// stored card.
		String card = getCardByOrderID(mOrderInfo.orderid, "null");
		String pwd = getPwdByOrderID(mOrderInfo.orderid);
		String vouNum = getVouNumOrderID(mOrderInfo.orderid);

		// 可能会员卡可用
		if (!MyConstants.t_Is_Enable_Yijia) {
			if (mOrderInfo.user_type == 1
					|| mOrderInfo.user_type == 0
					|| mOrderInfo.user_type == 3
					|| mOrderInfo.user_type == 5) {

				String typeHuiyuanka = mOrderInfo.user_type == 1 ? "会员卡"
						: "挂账";
				if (!"null".equals(card)) {
					payCard = card;
					// With a stored password the card number is shown. Otherwise the "(点击验证码)"
					// label makes the settle button open MMbCardActivity first.
					if (pwd != null && !"null".equals(pwd) && !"".equals(pwd)) {
						tvPayway.setText(typeHuiyuanka + "(" + card + ")");
						payPwd = pwd;
					} else {
						tvPayway.setText(typeHuiyuanka + "(点击验证码)");
					}
					// msg.obj is 1 for 会员卡 and 0 for 挂账; UIHandler passes it as an Integer to
					// execGetVeriCode.
					Message msg = UIHandler.obtainMessage();
					msg.what = msg_4;
					msg.obj = typeHuiyuanka.equals("会员卡") ? 1 : 0;
					UIHandler.sendMessage(msg);
				}
			}
		}
		// 判断是否有代金券
		if (vouNum != null && !"".equals(vouNum.trim())) {
			String vouValue = getVouValueByVouNum(vouNum);
			if (vouValue != null && !"".equals(vouValue.trim())) {
				this.vouNum = vouNum;
				double d_vouValue = 0.0;
				try {
					d_vouValue = Double.parseDouble(vouValue);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				this.vouValue = d_vouValue;
				tvVouValue.setText(vouValue + "元");

				changUIByVouValue(d_vouValue);
			}
		}
	}

	/**
	 * Derives the total and the payable amount, which is floored at zero. Example: djPrice 58,
	 * waitPrice 10, no hotel fee, voucher 20 gives "68.0元" and "48.0元"; with a 100 voucher the
	 * payable is "0.0元".
	 */
	private void setSumDjPrice() {

		double d_hotel = getHotelTC();
		_totalAmount = (mOrderInfo.djPrice + mOrderInfo.waitPrice + d_hotel);

		String s_hotel = d_hotel == 0.0 ? "" : ("(酒店收费" + d_hotel + "元)");

		// onClick strips "元" from this text to parse it. With the hotel suffix the parse fails,
		// the catch swallows it, and the voucher-covers-all check is skipped.
		tvSum.setText(_totalAmount + "元" + s_hotel);

		double payValue = _totalAmount < vouValue ? 0.0 : (_totalAmount - vouValue);
		tvPayValue.setText(String.valueOf(payValue) + "元");
	}

	/**
	 * mOrderInfo.amount is set only here; later recomputations in setSumDjPrice update
	 * _totalAmount and the views but not amount.
	 */
	private void getValueFromIntent() {
		Intent intent = getIntent();

		mOrderInfo = (OrderInfo) intent.getSerializableExtra("OrderInfo");

		_totalAmount = (mOrderInfo.djPrice + mOrderInfo.waitPrice + getHotelTC());
		mOrderInfo.amount = _totalAmount;
	}

	private void addListener() {
		nextBtn.setOnClickListener(this);
		layVouchers.setOnClickListener(this);
		tvType.setOnClickListener(this);
		layPayWay.setOnClickListener(this);

		// Only afterTextChanged acts. It compares against the text saved in beforeTextChanged and
		// posts the new label as msg_2.
		tvPayway.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				strOldPayway = tvPayway.getText().toString();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = tvPayway.getText().toString();

				if (!strOldPayway.equals(text)) {
					Message msg = UIHandler.obtainMessage();
					msg.obj = text;
					msg.what = msg_2;
					UIHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * The hotel fee, fetched with the order id, is added only when MyConstants.is_ADD_HotelTC is
	 * set; otherwise it is 0.
	 */
	private double getHotelTC() {
		double d_hotel;
		if (MyConstants.is_ADD_HotelTC) {
			d_hotel = getHotelByOrderID(mOrderInfo.orderid);
		} else {
			d_hotel = 0;
		}

		return d_hotel;
	}

	private void setType(int usertype) {
		String type = UserType.getUserType(usertype);
		tvType.setText(type);
	}

	/**
	 * Builds semicolon-terminated codes: 0 cash, 3 挂账, 1 会员卡, 2 voucher. The card code is left out
	 * when the payable text is "0.0元", because the voucher covers everything. Example: addCash
	 * with 会员卡 and a voucher gives "0;1;2;". A pure-cash label replaces the result, so it stays a
	 * single "0;".
	 */
	private String getPayMode(boolean addCash) {
		String result = "";
		if (addCash) {
			result = "0;";
		}

		if ("现金".equals(tvPayway.getText().toString())) {
			result = "0;"; // 纯现金结算
		} else if (tvPayway.getText().toString().startsWith("挂账")
				&& !tvPayValue.getText().toString().trim().equals("0.0元")) {
			result += "3;";
		} else if (tvPayway.getText().toString().startsWith("会员卡")
				&& !tvPayValue.getText().toString().trim().equals("0.0元")) {
			result += "1;";
		}

		if (vouNum != null) {
			result += "2;";
		}

		return result;
	}

	/**
	 * Has one segment per code from getPayMode, in the same order: empty for cash, "card,pwd" for
	 * 挂账 or 会员卡, then the voucher number. Example: addCash, card A, password P, voucher V gives
	 * ";A,P;V;". With addCash and a 现金 label no branch matches, so only ";" and the voucher part
	 * remain.
	 */
	private String getPayRule(boolean addCash) {
		String result = "";
		if (addCash) {
			result = ";";
		}

		if ("现金".equals(tvPayway.getText().toString()) && !addCash) {
			result = ";"; // 纯现金结算
		} else if (tvPayway.getText().toString().startsWith("挂账")
				&& !tvPayValue.getText().toString().trim().equals("0.0元")) {
			result += getCardByOrderID(mOrderInfo.orderid, mOrderInfo.card)
					+ "," + getPwdByOrderID(mOrderInfo.orderid) + ";";
		} else if (tvPayway.getText().toString().startsWith("会员卡")
				&& !tvPayValue.getText().toString().trim().equals("0.0元")) {
			result += getCardByOrderID(mOrderInfo.orderid, mOrderInfo.card)
					+ "," + getPwdByOrderID(mOrderInfo.orderid) + ";";
		}

		if (vouNum != null) {
			result += vouNum + ";";
		}

		return result;
	}

	/**
	 * 显示询问对话框
	 */
	private void showDialog(String msg) {
		popMsgDialog = tools.createPopDialog_style1("消息", msg, "确定", "取消",
				SettleActivity.this, new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						nextBtn.setEnabled(true);
					}
				}, false);
		popMsgDialog.showAtLocation(nextBtn, Gravity.CENTER, 0, 0);
	}

	/**
	 * 当背单成功后要做的事
	 * 
	 * @param payWay
	 *            付款方式
	 */
	private void doWhenBillingSuccess(String message, String payWay) {
		MySQLiteOpenHelper dbHelper = null;
		SQLiteDatabase database = null;
		try {
			dbHelper = new MySQLiteOpenHelper(SettleActivity.this);
			database = dbHelper.getWritableDatabase();

			String delete = "delete from mileage_resume where order_id = ?;";
			database.execSQL(delete, new Object[] { mOrderInfo.orderid });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(dbHelper, database, null);
		}

		// On an M488 device a slip is printed, and the popup is shown later from onPrintResult. On
		// any other device the success popup is posted at once.
		if (Build.MODEL.equalsIgnoreCase("M488")) { // M488 机型打印客户联
			SettleTask stTask = new SettleTask(this, this);
			String driverName = getStringFromShared("str_username", "");
			String content = stTask.getPrintContent(mOrderInfo, driverName,
					payWay, _totalAmount);
			stTask.execPrint(content, message);
		} else {
			Message msg = UIHandler.obtainMessage();
			msg.what = msg_1;
			msg.obj = message;
			UIHandler.sendMessage(msg);
		}
	}

	/**
	 * 创建混合支付弹出窗口
	 */
	@SuppressWarnings("deprecation")
	protected PopupWindow createPopup_MixSettle1(double sumValue,
			double yueValue, double dVouValue) {
		double cashValue = sumValue - yueValue - dVouValue;

		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.pop_mixsettle, null);
		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvInfo = (TextView) layWindow
				.findViewById(R.id.tv_pop_mixsettle_info);
		tvInfo.setText(Html.fromHtml("卡内余额￥" + yueValue + "元" + "<br>"
				+ (dVouValue == 0 ? "" : ("代金券可抵" + dVouValue + "元")) + "<br>"
				+ "另需支付现金<font color=\"#ff0000\">￥" + cashValue + "元</font>"));
		Button btnYes = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_yes);
		Button btnNo = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_no);

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settle command is rebuilt with getPayMode(true) and getPayRule(true), so a
				// cash segment comes before the card and voucher segments.
				String chargeruleid = help
						.getChargeruleidByOrderID(mOrderInfo.orderid);
				if (chargeruleid == null) {
					showToast("can't found chargeruleid .. ");
					return;
				}

				String cmdstr = CreateJsonCmd
						.getDDJSCmdJson(mOrderInfo, getDriverBh(), chargeruleid,
								getPayMode(true), getPayRule(true),
								getApplicationVersion(), getHotelTC());

				String voucherText = dVouValue == 0 ? ""
						: "\n  代金券: " + dVouValue;
				// The second argument is the human-readable split passed to execSettle alongside
				// the command; the voucher line appears only when the voucher is nonzero.
				help.execSettle(cmdstr, "  会员卡: " + yueValue + voucherText + "    现金: "
						+ cashValue);
				popMixSettle1.dismiss();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMixSettle1.dismiss();
			}
		});

		// A focusable popup that closes on outside touches, sized by the width_66_80 dimension.
		PopupWindow pop = new PopupWindow(this);
		int width = getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		pop.setWidth(width);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bar));
		pop.setContentView(layWindow);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		return pop;
	}

	/**
	 * 显示混合支付对话框
	 * 
	 * @param sumValue
	 *            总价格
	 * @param yueValue
	 *            余额
	 * @param dVouValue
	 *            代金券金额
	 */
	private void showMixSettleDialog(double sumValue, double yueValue,
			double dVouValue) {
		popMixSettle1 = createPopup_MixSettle1(sumValue, yueValue, dVouValue);
		popMixSettle1.showAtLocation(nextBtn, Gravity.CENTER, 0, 0);
	}

	/**
	 * 打开验证码界面
	 */
	private void gotoMMbActivity(String title, String orderID) {
		Intent intent = new Intent(this, MMbCardActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("orderid", orderID);
		intent.putExtra("type", mOrderInfo.user_type);
		if (MMbCardActivity_RESULTCODE == -2) { // 之前选择过了业务类型，但是没有验证就关闭了，所以提示一下到下次进来还能选择业务
			intent.putExtra("isKeepon", true);
		}
		startActivityForResult(intent, 100);

		if (popPayway != null) {
			popPayway.dismiss();
			popPayway = null;
		}

	}

	/**
	 * Same clamp as setSumDjPrice, but only the payable view is updated; a voucher of 80 on a 68
	 * total shows "0.0元".
	 */
	private void changUIByVouValue(double vouValue) {
		double payValue = _totalAmount < vouValue ? 0.0
				: (_totalAmount - vouValue);

		if (payValue > 0.0) {
			tvPayValue.setText(payValue + "元");
		} else {
			tvPayValue.setText("0.0元");
		}
	}

	/**
	 * Request 101: code 1 applies the chosen voucher, and RESULT_OK (-1) clears it and restores
	 * the full total. Request 100: 1 means verified, -1 falls back to cash, and -2 means closed
	 * without verifying.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 101) { // 代金券
			if (resultCode == 1) {
				try {
					vouNum = data.getStringExtra("vouchersNum");
					vouValue = data.getDoubleExtra("vouchersValue", 0.0);
					tvVouValue.setText(vouValue + "元");
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					tvVouValue.setText("暂不可用");
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					tvVouValue.setText("暂不可用");
				}

				changUIByVouValue(vouValue);
			} else if (resultCode == RESULT_OK) {
				vouNum = null;
				vouValue = 0.0;
				tvVouValue.setText("");
				tvPayValue.setText(_totalAmount + "元");
			}
		} else if (requestCode == 100) { // 挂账和会员卡
			// Kept so the next gotoMMbActivity call knows whether the previous visit ended with
			// -2.
			MMbCardActivity_RESULTCODE = resultCode;
			String type = data.getStringExtra("type");
			if (resultCode == 1) {
				payCard = data.getStringExtra("account");
				payPwd = data.getStringExtra("pwd");
				tvPayway.setText(type + "(" + payCard + ")");

				// 挂账 maps to 0 and anything else to 1, the same encoding initValue uses for msg_4.
				Message msg = UIHandler.obtainMessage();
				msg.obj = "挂账".equals(type) ? 0 : 1;
				msg.what = msg_4;
				UIHandler.sendMessage(msg);

				int userType = data.getIntExtra("result", -1);

				// When verification returns a different user type, the top-bar back button is
				// hidden.
				if (mOrderInfo.user_type != userType
						&& findViewById(R.id.btn_include_topbar_back) != null) {
					((Button) findViewById(R.id.btn_include_topbar_back))
							.setVisibility(View.GONE);
				}

				tvType.setText(UserType.getUserType(userType));

				// The fee is recomputed because the new type label can change the price.
				rebuildSumPrice();
			} else if (resultCode == -1) {
				tvPayway.setText("现金");

				rebuildSumPrice();
			} else if (resultCode == -2) {
				String userType = tvType.getText().toString();
				if ((payPwd == null || payPwd.equals(""))
						&& ("会员卡".equals(userType) || "挂账".equals(userType))) {
					tvPayway.setText(type + "(点击验证码)");
				}
			}
		}
	}

	/**
	 * 根据类型和可能出现的等待重新计费
	 */
	private void rebuildSumPrice() {
		if (MyConstants.t_Change_UserType_Auto_Edit_Total_Fee) {
			mOrderInfo.waitPrice = calWaitAmountBySecond(mOrderInfo.waitTimeInMillis);
			int valueType = Utils.getValueType(this);
			if (valueType == 1) {
				if (mOrderInfo.yjamount == 0)// 如果服务器返回的是0时 转换系统计算费用 否则用服务器返回费用
				{
					int nowprice = 0;
					if (mOrderInfo.getuseStartTime() == 2) {// 如果用上车时间
						mOrderInfo.djPrice = calDJAmount(mOrderInfo.endTime,
								String.valueOf(mOrderInfo.distacne));

					} else if (mOrderInfo.getuseStartTime() == 1) {// 如果使用预约时间
						mOrderInfo.djPrice = calDJAmount(mOrderInfo.startTime,
								String.valueOf(mOrderInfo.distacne));

					} else {
						mOrderInfo.djPrice = calDJAmount(mOrderInfo.startTime,
								String.valueOf(mOrderInfo.distacne));
					}
					// The computed price is cut to an int before the mileage surcharge, so 57.8
					// becomes 57.
					nowprice = new Double(mOrderInfo.djPrice).intValue();
					mOrderInfo.djPrice = Utils.getMileAddExtraPrice(
							mOrderInfo.distacne * 1000, nowprice);// 按里程加价
					setSumDjPrice();
				} else {
					mOrderInfo.djPrice = mOrderInfo.yjamount;
					setSumDjPrice();
				}

			} else if (valueType == 2) {
				if (mOrderInfo.yjamount == 0)// 如果服务器返回的是0时 转换系统计算费用 否则用服务器返回费用
				{
					int minute = mOrderInfo.djTimeInMissis / 60
							+ (mOrderInfo.djTimeInMissis % 60 == 0 ? 0
									: 1);// 不满分钟按分钟计算
					if (mOrderInfo.getuseStartTime() == 2)// 如果用上车时间
					{
						mOrderInfo.djPrice = calDJAmount2(mOrderInfo.endTime,
								minute);

					} else if (mOrderInfo.getuseStartTime() == 1) {// 如果使用预约时间
						mOrderInfo.djPrice = calDJAmount2(mOrderInfo.startTime,
								minute);

					} else {
						mOrderInfo.djPrice = calDJAmount2(mOrderInfo.startTime,
								minute);
					}
					setSumDjPrice();
				} else {
					mOrderInfo.djPrice = mOrderInfo.yjamount;
					setSumDjPrice();
				}
			}

		} else {
			setSumDjPrice();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onBack();
	}

	/** 返回按钮点击事件 **/
	private void onBack() {
		Intent data = new Intent();
		data.putExtra("mOrderInfo", mOrderInfo);
		setResult(1, data);
		finish();
	}

	/**
	 * Starts a TypeChangeTask for the cash settlement type with an empty password; its result
	 * comes back through OnTypeChanged.
	 */
	public void rebuildDefaultOrderFee() {
		TypeChangeInfo tcInfo = new TypeChangeInfo();
		if (oldtel != null && !oldtel.equals("")) {
			tcInfo.setCard(oldtel);
		} else {
			tcInfo.setCard(MyConstants.QC_CREATEORDER_TEL);
		}
		tcInfo.setPassword("");
		tcInfo.setJiesuanType(EnumJiesuanType.getJiesuanType(JiesuanType.XIANJIN));
		tcInfo.setOrderid(mOrderInfo.orderid);

		TypeChangeTask tcTask = new TypeChangeTask(this, tcInfo);
		tcTask.setTypeChangedListener(this);
		tcTask.execute();

	}

	/**
	 * Settle button. When the voucher text parses to at least the total, it confirms at once.
	 * Otherwise an unverified 挂账 or 会员卡 label sends the driver to verification, and any other
	 * label asks for confirmation. Example: voucher "50.0元" and sum "68.0元" fail the check and
	 * fall through.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextbtn1: // 结算
			String sVouValue = tvVouValue.getText().toString();
			String sSumValue = tvSum.getText().toString();
			if (!(sVouValue.equals("") || sVouValue.equals(null) || sVouValue == null || sSumValue
					.equals("") || sSumValue.equals("null") || sSumValue == null)) {
				try {
					double VouValue = Double.valueOf(sVouValue.replace("元", ""));
					double SumValue = Double.valueOf(sSumValue.replace("元", ""));
					if (VouValue >= SumValue) {
						// The enabled check keeps a second tap from opening another confirm popup.
						if (nextBtn.isEnabled()) {
							nextBtn.setEnabled(false);
							showDialog("确定要结算吗?");
						}
						break;
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			if (tvPayway.getText().toString().equals("挂账(点击验证码)")
					|| tvPayway.getText().toString().equals("会员卡(点击验证码)")) {
				String title = "";
				if (tvPayway.getText().toString().equals("会员卡(点击验证码)")) {
					title = "会员卡";
				} else if (tvPayway.getText().toString().equals("挂账(点击验证码)")) {
					title = "挂账";
				} else {
					showToast("请验证码");
					break;
				}
				gotoMMbActivity(title, mOrderInfo.orderid);
			} else {
				if (nextBtn.isEnabled()) {
					nextBtn.setEnabled(false);
					showDialog("确定要结算吗?");
				}
			}
			break;

		case R.id.linear_activity_settle_vouchers: // 代金券
			Intent intent = new Intent(this, VouchersActivity.class);
			intent.putExtra("orderid", mOrderInfo.orderid);
			startActivityForResult(intent, 101);

			break;

		case R.id.btn_activity_settle_payway: // 支付方式
			if (!MyConstants.t_Is_Enable_Yijia) {
				showPayWay();
			}
			break;

		case R.id.btn_include_topbar_back:
			onBack();
			break;

		case R.id.btn_include_topbar_navi_1:
			Intent feeIntent = new Intent(this, HtmlActivity.class);
			feeIntent.putExtra("title", "收费标准");
			feeIntent.putExtra("url", Utils.getSystemPriceURL(getResources()));
			startActivity(feeIntent);
			break;

		case R.id.btn_pop_dialog_style1_pos:
			if (popMsgDialog != null && popMsgDialog.isShowing()) {
				nextBtn.setEnabled(true);
				popMsgDialog.dismiss();
				popMsgDialog = null;

				String chargeruleid = help
						.getChargeruleidByOrderID(mOrderInfo.orderid);
				if (chargeruleid == null) {
					showToast("can't found chargeruleid .. ");
					return;
				}
				// Called with false, so no cash segment is prefixed; help.parsePayway turns the
				// codes and payable text into the summary passed with the command.
				String paymode = getPayMode(false);
				String payrule = getPayRule(false);
				String cmdstr = CreateJsonCmd.getDDJSCmdJson(mOrderInfo,
						getDriverBh(), chargeruleid, paymode, payrule,
						getApplicationVersion(), getHotelTC());

				help.execSettle(cmdstr, help.parsePayway(paymode, tvPayValue
						.getText().toString()));
			}

			break;
		case R.id.btn_pop_dialog_style1_nega:
			if (popMsgDialog != null && popMsgDialog.isShowing()) {
				nextBtn.setEnabled(true);
				popMsgDialog.dismiss();
				popMsgDialog = null;
			}
			break;

		// Choosing cash sets the flag before the type change, so OnTypeChanged also recomputes the
		// fare. The label change also goes through the watcher, and msg_2 starts another
		// rebuildDefaultOrderFee when the text actually changed.
		case R.id.tv_pop_payway_cash: // 现金
			tvPayway.setText("现金");
			if (popPayway != null) {
				popPayway.dismiss();
			}

			// 先校对一下
			xianjinDorebuildSumPrice = true;
			rebuildDefaultOrderFee();
			break;

		case R.id.tv_pop_payway_losses: // 挂账（验证码）
			gotoMMbActivity("挂账", mOrderInfo.orderid);
			break;

		case R.id.tv_pop_payway_mmbcard: // 会员卡（验证码）
			gotoMMbActivity("会员卡", mOrderInfo.orderid);

			break;
		}
	}

	/**
	 * The popup is built lazily: the first call only starts the user-type request, and
	 * onGetUsertType builds and shows it.
	 */
	private void showPayWay() {
		if (popPayway == null) {
			help.execGetUserType(new String[] { mOrderInfo.card, mOrderInfo.orderid });
			return;
		}
		popPayway.showAtLocation(nextBtn, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onGetUsertType(String[] result) {
		if (popPayway == null) {
			popPayway = help.createPopup_Payway(result, this);
		}
		if (popPayway != null) {
			popPayway.showAtLocation(nextBtn, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Result codes: 0 success, 1 resubmit, 2 wrong card or password, 5 card disabled, 3 balance
	 * too low, 4 already settled. When the JSON cannot be read, flag stays "1" and the resubmit
	 * message is shown.
	 */
	@Override
	public void onSettle(String result, String payway) {
		double dVouValue = 0;
		if (result != null && !result.equals("")) {
			String flag = "1";
			try {
				flag = new JSONObject(result).getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if ("0".equals(flag)) { // 结算成功
				doWhenBillingSuccess("结算成功,点击确定返回!", payway);
			} else if ("1".equals(flag)) { // 提交错误，重新提交
				msgDialog(tools, nextBtn, "提交失败，请重新提交！");
			} else if ("2".equals(flag)) { // 会员卡号或密码错误
				msgDialog(tools, nextBtn, "会员卡号或密码错误！");
			} else if ("5".equals(flag)) { // 会员卡停用
				msgDialog(tools, nextBtn, "该会员卡已被停用！");
			} else if ("3".equals(flag)) { // 余额不够，再次结算

				double yueValue = 0;
				try {
					yueValue = new JSONObject(result).getDouble("yue");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					dVouValue = new JSONObject(result).getDouble("voucher");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A zero or negative balance offers a switch to cash, which goes through the same
				// flag-plus-rebuild path as the cash menu item. A positive balance opens the
				// mixed-payment popup with the full total.
				if (yueValue <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示");
					builder.setMessage("会员卡余额为" + yueValue
							+ "元,无法使用,点击确定将自动转换为现金结算.");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							tvPayway.setText("现金");
							xianjinDorebuildSumPrice = true;
							rebuildDefaultOrderFee();
						}
					});
					builder.show();
				} else {
					showMixSettleDialog(_totalAmount, yueValue, dVouValue);
				}
			} else if ("4".equals(flag)) { // 订单已结算
				doWhenBillingSuccess("订单已结算,点击确定返回!", "");
			}
		} else {
			msgDialog(tools, nextBtn, "提交错误，请检查网络，并重新提交！");
		}
	}

	/**
	 * result 5 and 6 only show a toast. Any other value is taken as the new user type, and it is
	 * applied only when t_Change_UserType_Auto_Edit_Total_Fee is on. A null or empty response
	 * shows a network message; JSON or null errors change the final toast.
	 */
	@Override
	public void OnTypeChanged(String result, String card, String pwd) {
		boolean success = true;
		if (result != null && !"".equals(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int type = jsonObject.getInt("result");

				if (type == 5) {
					showToast("验证未通过");
					return;
				} else if (type == 6) {
					showToast("会员卡余额不足");
					return;
				} else {

					if (MyConstants.t_Change_UserType_Auto_Edit_Total_Fee) {

						if (mOrderInfo.user_type != type
								&& findViewById(R.id.btn_include_topbar_back) != null) {
							((Button) findViewById(R.id.btn_include_topbar_back))
									.setVisibility(View.GONE);
						}

						mOrderInfo.user_type = type;
						setType(mOrderInfo.user_type);
						updateDatabase(jsonObject);
						if (xianjinDorebuildSumPrice) {
							rebuildSumPrice();
							xianjinDorebuildSumPrice = false;
						}
					} else {
						xianjinDorebuildSumPrice = false;
					}
				}
			} catch (NullPointerException np) {
				np.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}
		} else {
			showToast("温馨提醒：网络异常。");
			return;
		}

		if (success) {
			showToast("校对成功");
		} else {
			showToast("校对时发生异常");
		}

	}

	/**
	 * Message codes for UIHandler: msg_1 success popup, msg_2 pay-way label changed, msg_4 fetch
	 * verification code.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_4 = 4;
	/**
	 * Built as a field, so it is bound to the looper of the thread that creates the activity,
	 * which is the main thread; callbacks post here to update the UI.
	 */
	Handler UIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				String message = msg.obj.toString();

				PopupWindow popWin = tools.createPopDialog_style2("提示",
						message, "确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirming the success popup closes both fee-entry screens,
								// marks the order list for refresh and closes this screen.
								FillFeeActivity.finishSelf();
								FillFee2Activity.finishSelf();

								OrderActivity.IS_NEED_REFRESH = true;
								finish();
							}
						}, null, false);

				popWin.showAtLocation(nextBtn, Gravity.CENTER, 0, 0);
				break;
			case msg_2:
				String text = msg.obj.toString();
				if ("现金".equals(text)) {
					rebuildDefaultOrderFee();
				}
				break;
			case msg_4:
				MyLog.d(TAG, "msg_4 == msg_4 .. in ..");
				SettleTask task = new SettleTask(SettleActivity.this,
						SettleActivity.this);
				// msg.obj must be the Integer 0 or 1 set by the sender; the result comes back
				// through onGetvericodeResult.
				task.execGetVeriCode(tools.getHttpUrl(), getDriverBh(),
						tools.getAgentID(), getCardByOrderID(
								mOrderInfo.orderid, "null"), mOrderInfo.orderid,
						(Integer) msg.obj, getApplicationVersion());
				break;

			default:
				break;
			}
		}

	};

	/**
	 * msg.obj always ends as one of two fixed texts. The failure text appears only when result is
	 * Boolean.FALSE; null or true both give plain success.
	 */
	@Override
	public void onPrintResult(Boolean result, String message) {
		Message msg = UIHandler.obtainMessage();
		msg.what = msg_1;
		if (message != null) {
			msg.obj = message;
		}

		if (result != null && !result) {
			msg.obj = "订单结算成功,凭条打印失败!";
		} else {
			msg.obj = "订单结算成功!";
		}
		UIHandler.sendMessage(msg);
	}

	/**
	 * The code row is shown only for a VIP response with a code that is not blank. The balance is
	 * appended to the type label when showVacan is true, so repeated calls append it again.
	 */
	@Override
	public void onGetvericodeResult(UserOtherInfo uInfo, boolean showVacan) {
		if (uInfo != null) {
			if (!uInfo.isSuccess()) {
				showToast("验证码/余额获取失败");
			} else {
				if (uInfo.isVip()) { // 会员卡的验证码
					if (uInfo.getCode() != null) {
						if (!uInfo.getCode().trim().equals("")) {
							veriLine.setVisibility(View.VISIBLE);
							layVeriCode.setVisibility(View.VISIBLE);
						}
						tvVeri.setText(uInfo.getCode());
					}

					if (showVacan) {
						tvType.setText(tvType.getText().toString() + "(余额:"
								+ uInfo.getVacancies() + "元)");
					}
				}
			}
		} else {
			showToast("验证码/余额获取失败");
		}
	}

	/**
	 * Returns true for the back key, consuming that key press. Every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

}
