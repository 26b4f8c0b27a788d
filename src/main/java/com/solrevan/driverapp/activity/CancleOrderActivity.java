/*
 * Lets a driver cancel the current order by picking one of four reasons, reports the choice to the
 * server, then closes. onCreate reads the customer number from the launching intent, fills four
 * radio buttons from the cancle_reason string array and wires the submit button. Submitting clears
 * the saved incoming-call record and sends a CALLORDER command on a pool thread. It also shows a
 * blocking progress dialog that a timer dismisses after three seconds, before onResult finishes
 * the page. The hardware back key is swallowed, so submitting is the way out.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.dao.CancleOrderCallback;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.ThreadPool;
import com.solrevan.driverapp.util.UtilTools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 订单取消页面
 */
public class CancleOrderActivity extends BaseActivity implements View.OnClickListener, CancleOrderCallback
{
	private final int msg_1 = 1;
	private UtilTools tools;
	/**
	 * Reason texts loaded in init; indexes 0 to 3 map to the four radio buttons in order, so the
	 * array needs at least four entries or init throws.
	 */
	private String[] arrays;
	
	private RadioGroup rGroup;
	private RadioButton rbtn1,rbtn2,rbtn3,rbtn4;
	private Button btnSubmit;
	/**
	 * Customer number from the intent extra "number"; it becomes the first command argument and is
	 * null when the extra is absent.
	 */
	private String telNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancleorder);
		getValueFromIntent();
		init();
		addListener();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true consumes the back press so the page cannot be left without going
			// through submit.
			showToast("请先取消订单");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void init() 
	{
		tools = new UtilTools(this);
		arrays = getResources().getStringArray(R.array.cancle_reason);
		initTopBar("取消订单", null, null, this);
		rGroup = (RadioGroup) findViewById(R.id.rgroup_activity_cancleorder);
		rbtn1 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_1);
		rbtn2 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_2);
		rbtn3 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_3);
		rbtn4 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_4);
		btnSubmit = (Button) findViewById(R.id.btn_activity_cancleorder_submit);
		rbtn1.setText(arrays[0]);
		rbtn2.setText(arrays[1]);
		rbtn3.setText(arrays[2]);
		rbtn4.setText(arrays[3]);
		// Preselecting the first reason means a reason is checked when submit is pressed.
		rbtn1.setChecked(true);
	}
	
	private void addListener()
	{
		btnSubmit.setOnClickListener(this);
	}
	
	private void getValueFromIntent() 
	{
		Intent intent = getIntent();
		telNum = intent.getStringExtra("number");
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btn_include_topbar_back:
				finish();
				break;
			case R.id.btn_activity_cancleorder_submit:
				//清空保存的来电记录
				tools.writeObjectToShared("sp_str_incall_stack", "null");
				// Falls back to the first reason if the checked id matches none of the four
				// buttons, for example -1 when nothing is checked.
				String reason = arrays[0];
				int id = rGroup.getCheckedRadioButtonId();
				if(id == R.id.rbtn_activity_cancleorder_1)
				{
					reason = arrays[0];
				}
				else if(id == R.id.rbtn_activity_cancleorder_2)
				{
					reason = arrays[1];
				}
				else if(id == R.id.rbtn_activity_cancleorder_3)
				{
					reason = arrays[2];
				}
				else if(id == R.id.rbtn_activity_cancleorder_4)
				{
					reason = arrays[3];
				}
				final String chosenReason = reason;
				Runnable run = new Runnable() 
				{
					@Override
					public void run() 
					{
						// Runs on a pool thread; with no network nothing is posted, yet the page still
						// closes after the delay.
						if (isNetWorkAvailable(getApplicationContext())) 
						{
							// Command arguments are the customer number, the fixed code "6" and
							// the chosen reason text.
							String cmdstr = CreateJsonCmd.createCmd("CALLORDER", getDriverBh(), new String[]
								{ telNum, "6", chosenReason }, getApplicationVersion());
							String urlHttp = tools.getHttpUrl();
							CustomerHttpClient.post(urlHttp, cmdstr);
						}
					}
				};
				// The POST runs on a pool thread so the click handler does not wait for it.
				ThreadPool.execTread(run);
				// Not cancelable, so the user waits out the fixed delay; the dialog is not tied to
				// the POST finishing.
				final ProgressDialog proDialog = new ProgressDialog(this);
				proDialog.setMessage("处理中...");
				proDialog.setCancelable(false);
				proDialog.show();
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() 
				{
					@Override
					public void run()
					{
						timer.cancel();
						proDialog.dismiss();
						onResult(0);
					}
				};
				// Fires once after 3000 ms; cancelling the timer inside the task lets the timer
				// thread end after this run.
				timer.schedule(task, 3000);
				break;
		}
	}

	@Override
	public void onResult(int result)
	{
		// Closes the page whatever the value; the timer always passes 0.
		finish();
	}
}
