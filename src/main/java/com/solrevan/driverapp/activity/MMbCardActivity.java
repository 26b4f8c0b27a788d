/*
 * Collects a card account and password for an order and submits a change of settlement type for
 * it, returning the outcome to the caller. It can request an SMS code for the account, and it can
 * fill both fields from a scanned "account|password" string. When a code send succeeds, a
 * one-second Timer posts ticks to UIHandler, which counts down a value held in MyApplication so
 * the countdown survives reopening the screen. Confirm builds a TypeChangeInfo and runs
 * TypeChangeTask, whose reply arrives in OnTypeChanged; success caches card and password and ends
 * with result 1, while cancel and back end with -2.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.dao.TypeChangedListener;
import com.solrevan.driverapp.help.TypeChangeTask;
import com.solrevan.driverapp.model.EnumJiesuanType;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.myenum.JiesuanType;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.zxing.CaptureActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MMbCardActivity extends BaseActivity implements View.OnClickListener,
		TypeChangedListener {

	private final String TAG = "MMbCardActivity";
	private RelativeLayout rLayCap;
	private EditText etAccount, etPwd;
	private Button btnGetcap, btnConfirm, btnCancle;
	private TextView tvTitle;
	private Timer timer;
	private TimerTask timerTask;
	private String orderid = null, title = null;
	private UtilTools tools = null;
	/**
	 * What codes for UIHandler: msg_1 is a countdown tick, msg_2 carries the scanned account and
	 * password array.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mmbcard);
		init();
		addListener();
	}

	private void init() {
		tools = new UtilTools(this);
		rLayCap = (RelativeLayout) findViewById(R.id.rlay_activity_mmbcard_capture);
		etAccount = (EditText) findViewById(R.id.et_activity_mmbcard_account);
		btnGetcap = (Button) findViewById(R.id.btn_activity_mmbcard_getcap);
		tvTitle = (TextView) findViewById(R.id.tv_activity_mmbcard_title);
		etPwd = (EditText) findViewById(R.id.et_activity_mmbcard_pwd);
		btnConfirm = (Button) findViewById(R.id.btn_activity_mmbcard_yes);
		btnCancle = (Button) findViewById(R.id.btn_activity_mmbcard_no);
		initTopbar();

		// Runs after initTopbar, so orderid is already read from the intent; "null" is the default
		// here and is compared against just below.
		String card = getCardByOrderID(orderid, "null");
		String pwd = getPwdByOrderID(orderid);
		if (!"null".equals(card)) {
			etAccount.setText(card);
			// The cursor is capped at 11, so a 13-character card puts it after the 11th character.
			etAccount
					.setSelection(card.length() > 11 ? 11 : card.length());
		}
		if (pwd != null && !"null".equals(pwd) && !"".equals(pwd)) {
			etPwd.setText(pwd);
			etPwd.setSelection(pwd.length());
		}

		boolean isKeepon = getIntent()
				.getBooleanExtra("isKeepon", false);
		MyLog.d(TAG, "isKeepon == " + isKeepon + ", count == " + getCount());
		// The handler stores 60 whenever a countdown ends, so any other stored value means a
		// countdown was still running; isKeepon resumes it from that value.
		if (isKeepon && getCount() != 60) {
			startCountDown();
		}
	}

	private void initTopbar() {
		title = getIntent().getStringExtra("title");
		orderid = getIntent()
				.getStringExtra("orderid");
		initTopBar(title, R.drawable.ic_back, null, this);
	}

	private void addListener() {
		rLayCap.setOnClickListener(this);
		btnGetcap.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
	}

	private int getCount() {
		return MyApplication.getInstance().getCount();
	}

	private void onConfirmClicked() {

		int jieSuanType;
		String account = etAccount.getText().toString().trim();
		String pwd = etPwd.getText().toString();
		// The account is trimmed here, while the get-code path checks the untrimmed text.
		if (account == null || "null".equals(account) || "".equals(account)) {
			showToast("手机号不可为空");
		} else if (pwd == null || "null".equals(pwd) || "".equals(pwd)) {
			showToast("密码不可为空");
		} else {
			// Cash is the default; only the titles 挂账 and 会员卡 select another type.
			jieSuanType = EnumJiesuanType.getJiesuanType(JiesuanType.XIANJIN);
			if ("挂账".equals(title)) {
				jieSuanType = EnumJiesuanType.getJiesuanType(JiesuanType.GUAZHANG);
			}else if("会员卡".equals(title)){
				jieSuanType = EnumJiesuanType.getJiesuanType(JiesuanType.HUIYUAN);
			}
			TypeChangeInfo tcInfo = new TypeChangeInfo();
			tcInfo.setCard(account);
			tcInfo.setPassword(pwd);
			tcInfo.setJiesuanType(jieSuanType);
			tcInfo.setOrderid(orderid);
			TypeChangeTask tcTask = new TypeChangeTask(this, tcInfo);
			tcTask.setTypeChangedListener(this);
			tcTask.execute(new String[0]);
		}
	}

	/**
	 * 开始读秒，验证码按钮禁用
	 */
	private void startCountDown() {
		btnGetcap.setEnabled(false);
		// The null check keeps a second Timer from starting while one runs; the button is disabled
		// either way.
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					UIHandler.sendEmptyMessage(msg_1);
				}
			};
			// The TimerTask runs on the Timer's own thread, so it only posts to UIHandler, which
			// touches the views; the first tick comes after one second, then one per second.
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	/**
	 * 校对成功
	 * 
	 * @param account
	 * @param pwd
	 * @param result
	 */
	private void proofSuc(String account, String pwd, int result) {

		writeCardToShared(orderid, account);
		writePwdToShared(orderid, pwd);
		Intent intent = new Intent();
		intent.putExtra("account", account);
		intent.putExtra("pwd", pwd);
		intent.putExtra("type", title);
		intent.putExtra("result", result);
		// Result code 1 marks success; onCancale and onBackPressed both return -2, with the title
		// as "type".
		setResult(1, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlay_activity_mmbcard_capture:
			// 扫描确认号
			Intent intent = new Intent(this, CaptureActivity.class);
			// onActivityResult does not check this request code, only RESULT_OK.
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_activity_mmbcard_getcap:
			// 获取验证码
			String account = etAccount.getText().toString();
			if (account == null || "null".equals(account)
					|| "".equals(account)) {
				showToast("手机号不可为空");
			} else {
				if (!StaticTools.isPhone(account)) {
					showToast("手机号码不对哦");
					return;
				}
				GetCodeTask task = new GetCodeTask();
				// These three values go into the SENDCODEMSG command in this order: orderid, agent
				// id, account.
				task.execute(orderid,
						tools.getAgentID(), account);
			}
			break;
		case R.id.btn_activity_mmbcard_yes:
		// The top bar buttons share the confirm and cancel handlers.
		case R.id.btn_include_topbar_navi_1:
			// 确定
			onConfirmClicked();
			break;
		case R.id.btn_activity_mmbcard_no:
		case R.id.btn_include_topbar_back:
			// 取消
			onCancale();
			break;
		}
	}

	/**
	 * 取消
	 */
	private void onCancale() {
		Intent intent = new Intent();
		intent.putExtra("type", title);
		setResult(-2, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String carCode = data.getStringExtra("result");
			MyLog.d(TAG, "扫码结果 == " + carCode);
			if (carCode == null || "null".equals(carCode)) {
				return;
			}
			// Splits on a literal pipe: "abc|123" fills account abc and password 123; parts beyond
			// two are ignored and a string without a pipe changes nothing.
			String[] params = carCode.split("\\|");
			if (params.length >= 2) {
				MyLog.d(TAG, "carCode == " + carCode + ", params[0] == "
						+ params[0] + ", params[1] == " + params[1]);
				Message msg = UIHandler.obtainMessage();
				msg.what = msg_2;
				msg.obj = params;
				UIHandler.sendMessage(msg);
			}
		}
	}

	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				// Trace: a stored 60 shows "60秒后重发" and stores 59; a stored 1 shows "1秒后重发",
				// reaches 0, cancels the timer, restores the button and stores 60 again.
				int count = getCount() - 1;
				// 显示的是递减前的秒数
				btnGetcap.setText((count + 1) + "秒后重发");
				if (count == 0) {
					timer.cancel();
					timerTask.cancel();
					timerTask = null;
					timer = null;
					btnGetcap.setEnabled(true);
					btnGetcap.setText("获取验证码");
				}
				MyApplication.getInstance().setCount(count == 0 ? 60 : count);
				break;
			case msg_2:
				String[] params = (String[]) msg.obj;
				etAccount.setText(params[0]);
				etPwd.setText(params[1]);
				break;
			}
		}

	};

	/**
	 * Sends the SENDCODEMSG command off the main thread and returns the server's "result" integer,
	 * or null when the response is empty or any exception occurs.
	 */
	class GetCodeTask extends AsyncTask<String, String, Integer> {

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(MMbCardActivity.this);
			proDialog.setMessage("验证码获取中...");
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"SENDCODEMSG",
						getDriverBh(), new String[] {
								params[0], params[1], params[2] },
						getApplicationVersion());
				String httpUrl = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(httpUrl, cmdstr);

				if (strJson != null && !"".equals(strJson)) {
					JSONObject json = new JSONObject(strJson);
					// 返回结果
					// 0为发送失败，1为发送成功，2为客户类型为非会员，3为会员账户余额为0,4为酒店客户不允许修改为会员，5为不能自己转自己
					return json.getInt("result");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null means no usable reply; codes outside 0–5 show no message at all.
			if (result == null) {
				showToast("验证码失败");
			} else {
				if (result == 0) {
					showToast("短信发送失败");
				} else if (1 == result) {
					// Only code 1 starts the countdown, so a failed send leaves the button
					// enabled.
					startCountDown();
					showToast("发送成功");
				} else if (2 == result) {
					showToast("客户类型为非会员");
				} else if (3 == result) {
					showToast("会员账户余额为0");
				} else if (4 == result) {
					showToast("酒店客户不允许修改会员类型");
				} else if (5 == result) {
					showToast("不能自己转自己哦");
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("type", title);
		setResult(-2, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The countdown stops with the screen; the count stays in the application, so a screen
		// reopened with isKeepon goes on from it.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Receives TypeChangeTask's raw JSON reply; account and pwd are the values that were
	 * submitted, passed back on success.
	 */
	@Override
	public void OnTypeChanged(String result, String account, String pwd) {

		// 0:挂账订单
		// 1:会员订单
		// 2:非会员订单
		// 3:挂帐订单
		// 4：酒店订单
		// 5：校对不通过
		// 6：会员卡余额不足

		if (result != null && !"".equals(result)) {
			int state = -1;
			boolean isSuc = true;
			try {
				JSONObject json = new JSONObject(result);
				state = json.getInt("result");
				// States 0–4 set the activity's window title, not the title field, so the "type"
				// returned later is still the original title; an unlisted state skips to the steps
				// below.
				if (state == 0) {
					setTitle("挂账订单");
				} else if (state == 1) {
					setTitle("会员订单");
				} else if (state == 2) {
					setTitle("非会员订单");
				} else if (state == 3) {
					setTitle("挂账订单");
				} else if (state == 4) {
					setTitle("酒店订单");
				} else if(state ==5){
					showToast("校对未通过");
					return;
				} else if (state == 6) {
					showToast("会员卡余额不足");
					return;
				}
				// With this flag on, a reply without "ishotelorder" throws JSONException after
				// updateDatabase has already run, and the whole check is reported as failed.
				if (MyConstants.t_Change_UserType_Auto_Edit_Total_Fee) {
					updateDatabase(json);
					double isHotelOrder = json.getDouble("ishotelorder");
					writeHotelToShared(orderid, isHotelOrder);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				isSuc = false;
			} catch (JSONException e) {
				e.printStackTrace();
				isSuc = false;
			}
			if (isSuc) {
				showToast("校对成功");
				// The parsed state is returned to the caller as the "result" extra.
				proofSuc(account, pwd, state);
			} else {
				showToast("校对时发生异常");
			}
		} else {
			// A null or empty reply is treated as a network failure.
			showToast("温馨提醒：网络异常。");
		}
	}

}
