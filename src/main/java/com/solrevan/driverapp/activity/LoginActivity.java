/*
 * The driver login screen. init restores the saved account and password and either logs in at once
 * (when the shared flag sp_is_login is set) or runs an UpdateTask version check; the login button
 * runs LoginTask only after isOk passes. LoginTask posts a LOGIN command over HTTP and parses the
 * JSON reply into a LoginResult. A "0" result saves the login state through doLoginOk and opens
 * the next screen; codes 1 to 8 go through handler, which shows a message dialog or a popup. The
 * handler and onClick share popWin, so only one popup is shown at a time.
 */
package com.solrevan.driverapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.LoginResult;
import com.solrevan.driverapp.update.UpdateTask;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: 登录
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Button btnLogin, btnConfig;
	private EditText etAccount, etPwd;
	private CheckBox cBoxRemember;
	/**
	 * The popup currently on screen, or null; the handler replaces it and the popup close button
	 * clears it.
	 */
	private PopupWindow popWin;

	/**
	 * Supplies the server URL, agent id and the dialog and popup builders used on this screen.
	 */
	private UtilTools tools;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		outSize.x = display.getWidth();
		outSize.y = display.getHeight();

	}

	private void init() {
		tools = new UtilTools(this);
		btnLogin = (Button) findViewById(R.id.btn_activity_login_login);
		btnConfig = (Button) findViewById(R.id.btn_activity_login_config);
		etAccount = (EditText) findViewById(R.id.et_activity_login_account);
		etPwd = (EditText) findViewById(R.id.et_activity_login_pwd);
		cBoxRemember = (CheckBox) findViewById(R.id.cbox_activity_login_remember);
		// Checked by default, so the password is kept after a successful login unless the user
		// unchecks the box.
		cBoxRemember.setChecked(true);

		if (MyConstants.isConfig) {
			btnConfig.setVisibility(View.VISIBLE);
		}
		btnLogin.setOnClickListener(this);
		btnConfig.setOnClickListener(this);
		cBoxRemember.setOnCheckedChangeListener(MyOnCheckedChangeListener);
		initLoginInfo();//初始化账户和密码
		/**
		 * 判断是否登陆 是------直接登陆 否 ----检查版本
		 */
		if (getBooleanFromShared("sp_is_login", false)) {
			// sp_is_login is written by doLoginOk, so after one success every launch logs in with
			// the restored fields without pressing the button and without the isOk checks.
			LoginTask loginTask = new LoginTask();
			loginTask.execute();
		} else {
			// Not logged in before, so only the version check runs, with its progress dialog
			// hidden.
			UpdateTask upTask = new UpdateTask(LoginActivity.this);
			upTask.showProgressDialog(false);
			upTask.execute();
		}
		etAccount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged (CharSequence s, int start, int before, int count) {

            }
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged (Editable s) {
            	// Runs on every edit, so the config screen opens each time the account text
            	// becomes exactly this string.
            	if("915".equals(etAccount.getText().toString())){
    				Intent intent = new Intent(LoginActivity.this, ConfigActivity.class);
    				startActivity(intent);
    			}
            }
        });
	}

	/**
	 * 设置imei
	 */
	private void initImei(String driverBh) {
		// Uses the device id as the IMEI and falls back to the driver number when it is null or
		// empty; for example, a null id with account "AB12" stores "AB12".
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = "";
		imei = tm.getDeviceId();
		if (imei == null) {
			imei = driverBh;
		} else if (imei.equals("")) {
			imei = driverBh;
		}
		MyApplication.imei = imei;
	}

	/**
	 * Saves the login state and opens a screen chosen by regularbus, then closes this activity.
	 * LoginTask passes the result code here, which is "0" on that path, so MainActivity opens.
	 */
	private void doLoginOk(String avatarurl, String regularbus) {
		// 记录已登陆
		writeObjectToShared("systemStat", true);
		// 保存司机编号和密码
		String driverbh = etAccount.getText().toString().trim();
		String pwd = etPwd.getText().toString();
		// 记住密码
		if (cBoxRemember.isChecked()) {
			// The account is always stored upper-cased, which matches the upper-cased name
			// LoginTask sends.
			writeObjectToShared("sp_driverbh", driverbh.toUpperCase());
			writeObjectToShared("sp_login_pwd", pwd);
		} else {
			writeObjectToShared("sp_driverbh", driverbh.toUpperCase());
		}
		// 不记住密码
		if (!cBoxRemember.isChecked()) {
			// Clears any earlier saved password so initLoginInfo leaves the field empty next time.
			writeObjectToShared("sp_login_pwd", "");
		}
		// 保存登陆标记
		writeObjectToShared("sp_is_login", true);
		// 保存登陆后获取的头像URL
		writeObjectToShared("sp_str_avatarurl", avatarurl);
		// 跳主页
		if ("0".equals(regularbus)) {
			writeObjectToShared("sp_is_regular", false);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else if ("5".equals(regularbus)) {
			writeObjectToShared("sp_is_regular", false);
			Intent intent = new Intent(this, RegularBusActivity.class);
			startActivity(intent);
		}

		// finish only schedules the close, so the preference writes LoginTask makes after this
		// call still run.
		finish();
	}

	/**
	 * Runs the checks in order and reports only the first that fails; the account is trimmed but
	 * the password is not, so a password of only spaces passes.
	 */
	private boolean isOk() {
		boolean isOk = false;
		if (etAccount.getText().toString().trim().equals("")) {
			showToast("用户名称不能为空!");
		} else if (etPwd.getText().toString().equals("")) {
			showToast("密码不能为空!");
		} else if (!isNetWorkAvailable(this)) {
			showDialog("网络无法连接，请确认网络已打开！", "opennet");
		} else if (!isGPSEnable()) {
			showDialog("GPS未打开，确定进入GPS设置页面！", "opengps");
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * 初始化登录账号和密码
	 */
	private void initLoginInfo() {
		// An empty stored value leaves the field as laid out; a saved password also re-checks the
		// remember box.
		String username = getStringFromShared("sp_driverbh", "");//用户名
		String pwd = getStringFromShared("sp_login_pwd", "");//密码

		if (!"".equals(username)) {
			etAccount.setText(username);
		}
		if (!"".equals(pwd)) {
			etPwd.setText(pwd);
			cBoxRemember.setChecked(true);
		}
	}

	/**
	 * @Title showDialog
	 * @Description 显示对话框
	 * @return void 返回类型
	 */
	private void showDialog(String msg, final String status) {
		// Shows a non-cancelable dialog; status picks which settings screen OK opens, and any
		// other status just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 构造一个builder
		// 设置弹出框的属性
		builder.setMessage(msg).setTitle("消息")// 内容显示、标题
				.setIcon(android.R.drawable.ic_dialog_info)// 图标
				.setCancelable(false)// 弹出框外点击属性
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 点击确定的时候，跳转对应的设置界面
						if (status.equals("opengps")) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} else if (status.equals("opennet")) {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 移除消息栏消息
		NotificationManager myNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the app_name resource id, so only a notification posted under
		// that id is removed.
		myNM.cancel(R.string.app_name);
	}

	// 监听Back键按下事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly; other keys return false instead of going to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_activity_login_config:
			intent = new Intent(LoginActivity.this, ConfigActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_activity_login_login:
			// A second LoginTask starts only after validation; the non-cancelable progress dialog
			// blocks repeat taps while one runs.
			if (isOk()) {
				LoginTask loginTask = new LoginTask();
				loginTask.execute();
			}
			break;
		case R.id.btn_pop_dialog_style1_pos:
			takePhone(MyConstants.service_phone);//拨打客服电话
			break;
		case R.id.btn_pop_dialog_style1_nega:
			if (popWin != null) {
				popWin.dismiss();
				popWin = null;
			}
			break;
		}
	}

	/**
	 * Runs the login request off the UI thread and turns the reply code into navigation or a
	 * message.
	 */
	class LoginTask extends AsyncTask<String, Integer, LoginResult> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(LoginActivity.this);
			proDialog.setMessage("登录中...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		protected LoginResult doInBackground(String... params) {

			// Upper-cased like the stored account, and also used as the IMEI fallback.
			String username = etAccount.getText().toString().trim().toUpperCase();
			String pwd = etPwd.getText().toString().trim();
			initImei(username);
			// Stores the typed name first; on success onPostExecute overwrites it with the driver
			// name from the server.
			writeObjectToShared("str_username", username);
			String strJson;
			try {
				String cmdstr = CreateJsonCmd.createCmd("LOGIN", getDriverBh(), new String[] { username, pwd, tools.getAgentID() }, getApplicationVersion());
				String httpUrl = tools.getHttpUrl();
				strJson = CustomerHttpClient.post(httpUrl, cmdstr);
				if (strJson != null && !"".equals(strJson)) {
					Type listType = new TypeToken<LoginResult>() {
					}.getType();
					Gson gson = new Gson();
					return gson.fromJson(strJson, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null covers an empty reply, a network failure and a parse failure, and onPostExecute
			// reports all of them the same way.
			return null;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			super.onPostExecute(result);
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
			if (result == null) {
				// The toast shows version.ip.port so the connection settings in use are visible to
				// the user.
				String connInfo = StringUtils.dealStringWithNull(Utils.getApplicationVersion(getResources()));
				connInfo += "." + StringUtils.dealStringWithNull(getIP());
				connInfo += "." + StringUtils.dealStringWithNull(getPort());
				showToast("温馨提醒：连接错误(" + connInfo + ").");
			} else if ("0".equals(result.getResult())) {
				doLoginOk(result.getDriverphotourl(), result.getResult());
				// 保存司机名称
				writeObjectToShared("str_username", result.getDrivername());
				// Non-numeric or missing values fall back to the defaults: driver level 5, notice
				// and order counts 0.
				writeObjectToShared("int_driverlevel", str2Int(result.getDriverLevel(), 5));
				writeObjectToShared("int_unread_notice", str2Int(result.getNoticeCount(), 0));
				writeObjectToShared("int_phone_order", str2Int(result.getIsNewOrder(), 0));
			} else if ("1".equals(result.getResult())) {
				// Error codes go through the handler, which chooses a dialog or a popup; any code
				// not listed here gets no message.
				handler.sendEmptyMessage(msg_1);
			} else if ("2".equals(result.getResult())) {
				handler.sendEmptyMessage(msg_2);
			} else if ("3".equals(result.getResult())) {
				handler.sendEmptyMessage(msg_3);
			} else if ("4".equals(result.getResult())) {
				handler.sendEmptyMessage(msg_4);
			} else if ("5".equals(result.getResult())) {
				handler.sendEmptyMessage(msg_5);
			} else if ("6".equals(result.getResult())) {
				handler.sendEmptyMessage(msg_6);
			} else if ("7".equals(result.getResult())) {//7 驾照已过期
				handler.sendEmptyMessage(msg_7);
			} else if ("8".equals(result.getResult())) {//8 在其他终端登录
				handler.sendEmptyMessage(msg_8);
			}
		}
		/**
		 * 将字符串转换 int  
		 * @return 如果 转换异常  返回默认值。
		 */
		private int str2Int(String str,int defaultValue){
			// Returns the parsed value or defaultValue when the text is null or not a number; for
			// example, ("3", 5) gives 3 and ("x", 5) gives 5.
			try {
				defaultValue = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				MyLog.e("数字转换异常...");
			} catch (NullPointerException e) {
				MyLog.e("空指针异常...");
			}
			return defaultValue;
		}
	}

	final int msg_0 = 0;
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_5 = 5;
	final int msg_6 = 6;
	final int msg_7 = 7;
	final int msg_8 = 8;
	/**
	 * Maps login error codes to user messages; codes 6 and 7 use a popup with a call-service
	 * button, the rest a simple message dialog.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				msgDialog(tools, btnLogin, "登录失败，请检查账号和密码。");
				break;
			case msg_2:
				msgDialog(tools, btnLogin, "登录失败,手机与IMEI号不匹配!");
				break;
			case msg_3:
				msgDialog(tools, btnLogin, "代驾公司不匹配!");
				break;
			case msg_4:
				msgDialog(tools, btnLogin, "您的账户已停用!");
				break;
			case msg_5:
				msgDialog(tools, btnLogin, "该账号是班车司机，请使用班车司机端登录!");
				break;
			case msg_6:
				// Dismisses any earlier popup before making a new one so popWin always refers to
				// the visible popup.
				if (popWin != null) {
					popWin.dismiss();
					popWin = null;
				}
				popWin = tools.createPopDialog_style1("提示", "账户余额不足，账号被停用，请联系客服!", "呼叫客服", "关闭", LoginActivity.this, null, true);
				popWin.showAtLocation(btnLogin, Gravity.CENTER, 0, 0);
				break;
			case msg_7:
				if (popWin != null) {
					popWin.dismiss();
					popWin = null;
				}
				popWin = tools.createPopDialog_style1("提示", "您的驾照已过期，账号被停用，请联系客服!", "呼叫客服", "关闭", LoginActivity.this, null, true);
				popWin.showAtLocation(btnLogin, Gravity.CENTER, 0, 0);
				break;
			case msg_8:
				msgDialog(tools, btnLogin, "您的账户已在其他终端登录!");
				break;
			}
		};
	};

	CompoundButton.OnCheckedChangeListener MyOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		// Only informs the user when the box is checked; unchecking takes effect in doLoginOk,
		// which then clears the saved password.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				showToast("登录成功后保存账号和密码!");
			}
		}
	};
}
