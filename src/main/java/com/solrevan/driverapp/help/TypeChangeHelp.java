/*
 * Requests a verification code from the server and then locks the code button behind a 60-second
 * countdown. GetCodeTask posts a SENDCODEMSG command built from three caller strings to the URL
 * from UtilTools, reads the integer "result" from the JSON reply and shows a toast for it; only
 * result 1 calls startCountDown. startCountDown starts a Timer whose background ticks are passed
 * to UIHandler, which updates btnGetCode on the handler's thread and stops the timer at zero.
 * btnGetCode is dereferenced in both places, so it has to be non-null by then.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solrevan.driverapp.dao.TypeChangedListener;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TypeChangeHelp {

	private static final String TAG = "TypeChangeHelp";

	private EditText etAccount;
	private EditText etPwd;
	private Button btnGetCode;
	private PopupWindow popWin;
	public Context context;
	private UtilTools tools;
	private TypeChangedListener listener;

	private TimerTask timerTask;
	private Timer timer;
	private int count = 60; // 计时器初始化

	/**
	 * 必须调用dimiss() 方法结束窗体
	 */
	public TypeChangeHelp(Context context) {
		this.context = context;
		 tools = new UtilTools(context);
	}

	public void setTypeChangedListener(TypeChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置初始参数
	 * 
	 * @param account
	 * @param pwd
	 * */
	public void setValue(String account, String pwd) {
		// Each value is written only if its view exists; with no view the value is dropped.
		if (etAccount != null) {
			etAccount.setText(account);
		}
		if (etPwd != null) {
			etPwd.setText(pwd);
		}
	}

	/**
	 * 开始计时
	 */
	private void startCountDown() {
		btnGetCode.setEnabled(false);
		// Only one Timer runs at a time, so a second call during a countdown only disables the
		// button again.
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					UIHandler.sendEmptyMessage(msg_1);
				}
			};
			// The first tick comes after one second, then one every second; ticks run on the Timer
			// thread, so they only post a message.
			timer.schedule(timerTask, 1000, 1000);
		}

	}

	final int msg_1 = 1;
	/**
	 * Built without a Looper argument, this handler runs on the thread that creates the
	 * TypeChangeHelp, which must be a Looper thread such as the UI thread.
	 */
	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				// The label shows count before decrementing it, so it reads 60 down to 1; the tick
				// that shows 1 leaves count at 0, which resets it and re-enables the button.
				btnGetCode.setText(String.valueOf(count--) + "秒后重发");
				if (count == 0) {
					count = 60;
					timer.cancel();
					// 已取消的Timer不能复用，下次计时重新创建
					timer = null;
					btnGetCode.setEnabled(true);
					btnGetCode.setText("获取验证码");
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 结束窗体
	 */
	public void dimiss() {
		if (popWin != null) {
			popWin.dismiss();
			// Cleared so a second dimiss() call does nothing.
			popWin = null;
		}
	}

	class GetCodeTask extends AsyncTask<String, String, Integer> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(context);
			proDialog.setMessage("验证码获取中...");
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			try {
				// strings must hold at least three values; fewer throws inside the try, and the
				// task returns null.
				String cmdstr = CreateJsonCmd.createCmd("SENDCODEMSG", tools.getDriverBh(),
						new String[] { strings[0], strings[1], strings[2] },
						Utils.getApplicationVersion(context.getResources()));

				String httpUrl = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(httpUrl, cmdstr);
				// An empty reply, a parse error or a missing "result" key all return null, which
				// onPostExecute reports as a failed fetch.
				if (strJson == null || "".equals(strJson)) {
					return null;
				}

				JSONObject jsonObject = new JSONObject(strJson);
				return jsonObject.getInt("result");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				tools.showToast("验证码获取失败");
				return;
			}
			// Codes 0 and 2 to 5 only show a toast, and any other code shows nothing.
			if (result == 0) {
				tools.showToast("短信发送失败");
			} else if (1 == result) {
				startCountDown();
				tools.showToast("发送成功");
			} else if (2 == result) {
				tools.showToast("客户类型为非会员");
			} else if (3 == result) {
				tools.showToast("会员账户余额为0");
			} else if (4 == result) {
				tools.showToast("酒店客户不允许修改会员类型");
			} else if (5 == result) {
				tools.showToast("不能自己转自己哦");
			}
		}



	}

}
