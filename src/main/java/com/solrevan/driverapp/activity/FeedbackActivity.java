/*
 * Collects free-text feedback from the driver and sends it to the server. A submit click first
 * checks that the text is not blank. It then starts SubmitTask, which shows a progress dialog,
 * builds an ADVICEBACK command with CreateJsonCmd, posts it with CustomerHttpClient off the main
 * thread, and reads the reply's "result" field. Only "0" thanks the user and closes the screen.
 * onDestroy cancels any task still held.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {


    private UtilTools tools;
    
    // 控件
    private Button btnSubmit; // 提交

    private EditText etContent; // 反馈内容

    /**
     * Kept so onDestroy can cancel the latest task and close its dialog.
     */
    private SubmitTask submitTask; // 提交任务, 界面销毁时取消

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        init();// 初始化
    }

    private void init() {
        tools = new UtilTools(this);
        // The activity is passed as the listener, so the top bar's back button also lands in
        // onClick.
        initTopBar("意见反馈", R.drawable.ic_back, null, this);

        btnSubmit = (Button) findViewById(R.id.btn_activity_feedback_submit);
        etContent = (EditText) findViewById(R.id.et_activity_feedback_content);
        
        btnSubmit.setOnClickListener(this);
    }
    
    private boolean isOk() {
        boolean success = true;
        
        // Trimming rejects whitespace-only input. The untrimmed text is what gets sent.
        String str = etContent.getText().toString().trim();
        if ("".equals(str)) {
            success = false;
            showToast("请输入内容");
        }
        return success;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_activity_feedback_submit:
		    if (isOk()) {
		        // Falls back to "测试" when no username is stored. The phone field is always sent
		        // empty.
		        String dName = getStringFromShared("str_username", "测试");
		        String dTel = "";
		        String agentID = tools.getAgentID();
		        String content = etContent.getText().toString();
		        submitTask = new SubmitTask();
		        // Each valid click creates a new task and overwrites the reference, so onDestroy
		        // reaches only the most recent one.
		        submitTask.execute(new String[] { dName, dTel, agentID, content });
		    }
			
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A submission still running when the screen goes (e.g. rotation) keeps sending, but its
		// progress dialog is closed here and its result no longer reaches this dead screen.
		if (submitTask != null) {
			// cancel(false) does not interrupt doInBackground. It only stops onPostExecute from
			// running.
			submitTask.cancel(false);
			// proDialog is never null here, because onPreExecute runs inside execute before
			// submitTask is read again.
			submitTask.proDialog.dismiss();
		}
	}

	// 提交反馈意见任务
	class SubmitTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(FeedbackActivity.this);
			proDialog.setMessage("提交中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null for every failure path: an empty reply, a network or JSON exception, or a
			// missing "result" key.
			String result = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd("ADVICEBACK", getDriverBh(),
						new String[] { params[0], params[1], params[2], params[3] }, getApplicationVersion());
				String strJson = CustomerHttpClient.post(tools.getHttpUrl(), cmdstr);
				if (strJson != null && !"".equals(strJson)) {
					JSONObject jsonObj = new JSONObject(strJson);
					result = jsonObj.getString("result");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("提交失败");
			} else {
				// Any code other than "0" is treated as a failure and leaves the screen open, so
				// the text can be resent.
				if ("0".equals(result)) {
					showToast("感谢您的反馈");
					finish();
				} else {
					showToast("提交失败");
				}
			}
		}
	}
}
