/*
 * Lets a driver top up an account. The user picks an amount from a fixed list, and submit sends
 * the account number, amount and driver number to the server in a background task. When the server
 * answers with result 1, the task builds a quoted key=value order string from the returned fields,
 * signs it with the returned RSA key and hands it to the AliPay SDK on a separate thread. The
 * SDK's answer comes back through mHandler on the main thread, which shows a toast parsed from it.
 */
package com.solrevan.driverapp.alipay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.RechargeParams;
import com.solrevan.driverapp.model.RechargeResult;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 
 * AlipayActivity
 * <p>
 * 支付宝充值入口
 * 
 */
public class AlipayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes read by mHandler: RQF_PAY carries the pay call's result string and shows its
	 * result info, while RQF_LOGIN shows the parsed result instead.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;

	/**
	 * Each entry ends in 元, which the submit handler strips before parsing, so every entry must
	 * stay a plain number followed by that one character.
	 */
	final String[] items = {"100元", "200元", "500元", "1000元", "2000元"};

	TextView tvAmount;
	TextView tvPrefer;
	Button btnSubmit;
	EditText etAccount;
	private UtilTools tools = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		init();
	}

	private void init() {
		initTopBar("账户充值", R.drawable.ic_back, null, this);
		tools = new UtilTools(this);
		etAccount = (EditText)findViewById(R.id.et_activity_alipay_account);
		tvAmount = (TextView)findViewById(R.id.tv_activity_alipay_amount);
		tvPrefer = (TextView)findViewById(R.id.tv_activity_alipay_prefer);
		btnSubmit = (Button)findViewById(R.id.btn_activity_alipay_submit);

		// The account field starts out holding the driver's own number, and the first amount,
		// 100元, is preselected in both the label and the summary.
		etAccount.setText(getDriverBh());
		tvAmount.setText(items[0]);
		String source = "充值金额:<font color=\"#EE9A00\">" + items[0] + "</font>";
		tvPrefer.setText(Html.fromHtml(source));
		
		tvAmount.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}
	
	/**
	 * Only leading or trailing whitespace fails: " 123" differs from its trimmed form and is
	 * rejected, while "1 23" or an empty field passes.
	 */
	private boolean isOK() {
		boolean res = true;
		String str = etAccount.getText().toString();
		if (!str.equals(str.trim())) {
			showToast("司机编号不允许添加空格");
			res = false;
		} 
		return res;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_include_topbar_back:
				finish();
				break;
			case R.id.tv_activity_alipay_amount:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择充值金额");
				// which is the index of the tapped entry in items, so the label and the coloured
				// summary always show the same amount.
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tvAmount.setText(items[which]);
						String source = "充值金额:<font color=\"#EE9A00\">" + items[which] + "</font>";
						tvPrefer.setText(Html.fromHtml(source));
					}
				});
				builder.show();
				break;
			case R.id.btn_activity_alipay_submit:
				if (isOK()) {
					/* 提交充值 */
					double amount = Double.parseDouble(tvAmount.getText().toString().replace("元", ""));
					RechargeParams params = new RechargeParams();
					params.setAccountNum(etAccount.getText().toString());
					params.setAmount(amount);
					params.setClientTel("");// 备用
					params.setDriverBh(getDriverBh());
					// A new task is created for each tap, because an AsyncTask instance can be
					// executed only once.
					new VerifiTask().execute(params);
				}
				break;
		}
	}

	public static class Product {
		public String subject;
		public String body;
		public String price;
	}

	/**
	 * 
	 * VerifiTask
	 * <p>
	 * 充值异步交付
	 * 
	 */
	class VerifiTask extends AsyncTask<RechargeParams, String, RechargeResult> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(AlipayActivity.this);
			proDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					onCancelled();
				}
			});
			proDialog.setMessage("充值账号验证中...");
			proDialog.show();
		}

		@Override
		protected RechargeResult doInBackground(RechargeParams... params) {
			try {
				String urlHttp = tools.getAlipayUrl();
				// keys and values are parallel arrays paired by index, so a new field must be
				// added to both at the same position; the amount is sent in double form, for
				// example "200.0".
				String[] keys = {"clientTel", "accountNum", "amount", "type", "driverBh", "agentID"};
				String[] values = {
						params[0].getClientTel(),
						params[0].getAccountNum(),
						params[0].getAmount() + "",
						params[0].getType() + "",
						params[0].getDriverBh(),
						tools.getAgentID()};
				
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < keys.length; i++) {
					map.put(keys[i], values[i]);
				}
				String strJson = CustomerHttpClient.post(urlHttp, map);
				// An empty body, a parse failure or any exception all end in a null return, which
				// onPostExecute reports as the system being busy.
				if (strJson != null && !"".equals(strJson)) {
					Type resultType = new TypeToken<RechargeResult>() {/* 范型:中括号里为相应的类 */
					}.getType();
					Gson gson = new Gson();
					return gson.fromJson(strJson, resultType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(RechargeResult result) {
			super.onPostExecute(result);
			// A null result and result 0 get the same busy message, 1 starts payment, and any
			// other code just closes the dialog.
			proDialog.dismiss();
			if (result == null) {
				showToast("系统繁忙,请稍后再试.");
			} else {
				if (result.getResult() == 0) {
					showToast("系统繁忙,请稍后再试.");
				} else if (result.getResult() == 1) {
					showToast("获取充值资格成功!");
					// 支付宝付款
					String info = getOrderInfo(result);
					try {
						// The signature covers the order string exactly as built, quotes included,
						// and is URL-encoded before it and the sign_type pair are appended to that
						// string.
						String sign = Rsa.sign(info, result.getPrivateKey());
						sign = URLEncoder.encode(sign);
						info += ("&sign=\"" + sign + "\"&" + getSignType());
						MyLog.e("debug -->>", "---AlipayActivity VerifiTask onPostExecute info:" + info);
						final String orderInfo = info; // 完整的符合支付宝参数规范的订单信息
						// The pay call runs on its own thread, and its result string goes back to
						// mHandler as an RQF_PAY message so the toast is shown on the main thread.
						new Thread() {
							@Override
							public void run() {
								AliPay alipay = new AliPay(AlipayActivity.this, mHandler);
								String result = alipay.pay(orderInfo);
								
								Message msg = new Message();
								msg.what = RQF_PAY;
								msg.obj = result;
								mHandler.sendMessage(msg);
							}
						}.start();
					} catch (Exception ex) {
						ex.printStackTrace();
						showToast("支付宝跳转失败");
					}
				}
			}
		}

		/**
		 * 创建订单信息-支付宝参数规范
		 * 
		 * @param result
		 */
		private String getOrderInfo(RechargeResult result) {
			// Every value sits in double quotes: each append after a key opens a quote, the next
			// one closes it before the following key, and the final append closes the last value.
			StringBuilder sb = new StringBuilder();
			sb.append("partner=\"");
			sb.append(result.getPartner());// partner-合作伙伴身份
			sb.append("\"&out_trade_no=\"");
			sb.append(result.getOutTradeNo());// out_trade_no-唯一订单流水号
			sb.append("\"&subject=\"");
			sb.append(result.getSubject());// subject-商品名称
			sb.append("\"&body=\"");
			sb.append(result.getBody());// body-商品信息
			sb.append("\"&total_fee=\"");
			sb.append(result.getTotalFee());// total_fee-商品价格
			sb.append("\"&notify_url=\""); 
			// notify_url-异步通知链接(接收支付宝服务器发来的支付结果)
			String noticeurl = "http://" + AlipayActivity.this.getIP() +  ":" + AlipayActivity.this.getPort() + "/" + AlipayActivity.this.getProjectName() + result.getNotifyUrl();
			sb.append(URLEncoder.encode(noticeurl));
			// 接口名称，固定值。
			sb.append("\"&service=\"mobile.securitypay.pay");
			// 参数编码，固定值。
			sb.append("\"&_input_charset=\"UTF-8");
			// return_url-回传参数
			sb.append("\"&return_url=\"");
			sb.append(URLEncoder.encode("http://m.alipay.com"));
			// payment_type-支付类型
			sb.append("\"&payment_type=\"1");
			// 卖家支付宝账号。
			sb.append("\"&seller_id=\"");
			sb.append(result.getSellerID());
			// 未付款交易的超时时间
			sb.append("\"&it_b_pay=\"1m");
			sb.append("\"");
			return new String(sb);
		}

		/**
		 * create the out_trade_no info(唯一订单流水号)
		 * 
		 * @return
		 */
		private String getOutTradeNo() {
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			Date date = new Date();
			String key = format.format(date);

			Random r = new Random();
			key = key + r.nextInt();
			key = key.substring(0, 15);
			return key;
		}

		/**
		 * get the sign info
		 * 
		 * @return
		 */
		private String getSignType() {
			return "sign_type=\"RSA\"";
		}
	}

	/**
	 * Built with the no-argument Handler constructor while the activity is being constructed, so
	 * it is bound to the main thread's looper and can show toasts for messages sent from the pay
	 * thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The raw string from the SDK is parsed once, and msg.what decides which part of it is
			// shown.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
				case RQF_LOGIN: {
					showToast(result.getResult());
				}
					break;
				case RQF_PAY: {
					showToast(result.getResultInfo());
				}
					break;
				default:
					break;
			}
		}
	};
}
