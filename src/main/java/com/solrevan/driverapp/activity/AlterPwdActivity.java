/*
 * Changes the driver's password on the server. A submit click reads both fields, and isLicit
 * requires a non-empty password, a matching confirmation and an available network. AlterTask then
 * shows a non-cancelable progress dialog, posts a CHANGEPASSWORD command built with the driver
 * number and app version, and reads the integer "result" from the JSON reply. A result of 0 opens
 * a success popup whose dismissal finishes the activity; null or any other value shows the same
 * failure toast.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONObject;

public class AlterPwdActivity extends BaseActivity implements OnClickListener{

	private EditText etPwd;
	private EditText etCfPwd;
	private Button btnSubmit; //修改按钮
	private UtilTools tools;
	/**
	 * The popup is created on the first success and cleared when its confirm button is clicked, so
	 * a later success builds a new one.
	 */
	private PopupWindow popSuc;//弹窗
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterpwd);
		init();
		addListener();
	}
	private void init(){
		tools = new UtilTools(this);
		initTopBar("密码修改", R.drawable.ic_back, null, this);
		
		etPwd = (EditText)findViewById(R.id.et_activity_alterpwd_newpwd);
		etCfPwd = (EditText)findViewById(R.id.et_activity_alterpwd_cf_newpwd);
		btnSubmit = (Button)findViewById(R.id.btn_activity_alterpwd_submit);
		
	}
	private void addListener(){
		btnSubmit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_alterpwd_submit://确定
			String pwd = etPwd.getText().toString();
			String cfPwd = etCfPwd.getText().toString();
			if(isLicit(pwd,cfPwd))
				new AlterTask().execute(pwd,getDriverBh());
			break;
		case R.id.btn_include_topbar_back: // 返回
			this.finish();
			break;
		// The popup's confirm button reaches this switch because the activity is passed to it as
		// the click listener. Dismissing the popup also fires its OnDismissListener, which
		// finishes the activity.
		case R.id.btn_pop_dialog_style2_pos: // 提示信息确定
			if (popSuc != null) {
				popSuc.dismiss();
				popSuc = null;
			}
			break;
		}
	}
	private void doSmhWenSuc(){
		if (popSuc == null) {
			popSuc = tools.createPopDialog_style2("成功", "恭喜，密码修改成功!", "确定",this,
					new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							AlterPwdActivity.this.finish();
						}
					}, true);
		}

		// etPwd is used only as the window anchor. Gravity.CENTER with zero offsets centers the
		// popup on screen.
		popSuc.showAtLocation(etPwd, Gravity.CENTER, 0, 0);
	}
	private boolean isLicit(String pwd,String cfPwd){
		boolean isLicit = false;
		
		// This is an exact comparison with the empty string, so a password made only of spaces
		// passes.
		if(pwd.equals("")){
			showToast("密码不能为空");
		}else if(!pwd.equals(cfPwd)){
			showToast("两次密码不一致");
		}else if(!isNetWorkAvailable(this)){
			showToast("网络不可用!");
		}else{
			isLicit = true;
		}
		
		return isLicit;
	}
	
	////////////////--------------AsyncTask
	
	class AlterTask extends AsyncTask<String, String, Integer> {

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(AlterPwdActivity.this);
			proDialog.setMessage("修改中...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String cmdstr = CreateJsonCmd.createCmd("CHANGEPASSWORD", getDriverBh(), new String[]{params[0], params[1]}, getApplicationVersion());
				String urlHttp = tools.getHttpUrl();
				
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);

				if (strJson == null || "".equals(strJson)) {
					// An empty reply returns null, and so does any exception below, including a
					// missing or non-numeric "result" key. Either way onPostExecute shows the
					// failure toast.
					return null;
				}

				JSONObject obj = new JSONObject(strJson);
				
				return obj.getInt("result");

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();

			if (result == null) {
				showToast("网络原因,修改失败！");
			} else {
				if (result == 0) {
					doSmhWenSuc();
				}else{
					showToast("网络原因,修改失败！");
				}
			}
		}

	}
}
