/*
 * Shows the income breakdown of one order, whose id comes from the intent extra "orderid".
 * onCreate binds the views in init and then starts InitTask. InitTask posts an ORDERINCOMEINFO
 * command, built from the driver number, the order id and the app version, to the URL from
 * UtilTools. On the UI thread it hands the response body to diplayValue, which parses one JSON
 * object and writes each field, with its unit, into its TextView.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 交易明细Activity
 * 
 */
public class TransDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private UtilTools tools;
	private String orderid;
	private TextView tvOrderID, tvWaitFee, tvDriverFee, tvTotalFee, tvStartAddr,
			tvEndAddr, tvStartTime, tvEndTime, tvDistance, tvPayWay,
			tvCompanyTC, tvInCome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transdetail);
		initTopBar("交易明细", R.drawable.ic_back, null, this);
		// init has to run before the task starts, because doInBackground reads tools and orderid
		// and onPostExecute writes into the bound views.
		init();
		new InitTask().execute();
	}

	private void init() {
		tools = new UtilTools(this);
		orderid = getIntent().getStringExtra("orderid");

		tvOrderID = (TextView) findViewById(R.id.tv_transdetail_orderid);
		tvWaitFee = (TextView) findViewById(R.id.tv_transdetail_wait_fee);
		tvDriverFee = (TextView) findViewById(R.id.tv_transdetail_driver_fee);
		tvTotalFee = (TextView) findViewById(R.id.tv_transdetail_total_fee);
		tvStartAddr = (TextView) findViewById(R.id.tv_transdetail_start_addr);
		tvEndAddr = (TextView) findViewById(R.id.tv_transdetail_end_addr);
		tvStartTime = (TextView) findViewById(R.id.tv_transdetail_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_transdetail_end_time);
		tvDistance = (TextView) findViewById(R.id.tv_transdetail_distance);
		tvPayWay = (TextView) findViewById(R.id.tv_transdetail_pay_way);
		tvCompanyTC = (TextView) findViewById(R.id.tv_transdetail_company_tc);
		tvInCome = (TextView) findViewById(R.id.tv_transdetail_income);
	}

	/**
	 * Runs the request off the UI thread and shows a progress dialog, which onPostExecute closes
	 * before it handles the result.
	 */
	class InitTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(TransDetailActivity.this);
			proDialog.setMessage("详情加载中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String cmd = CreateJsonCmd.createCmd("ORDERINCOMEINFO",
					getDriverBh(), new String[] { orderid },
					getApplicationVersion());
			String urlHttp = tools.getHttpUrl();
			return CustomerHttpClient.post(urlHttp, cmd);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// A null or empty body is taken as a network failure and leaves every field blank.
			if (result == null || "".equals(result)) {
				showToast("网络不给力哦-_-''");
			} else {
				try {
					diplayValue(result);
				} catch (JSONException e) {
					showToast("json数据异常");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The body must be a JSON object: any other top-level value fails the cast before any setText,
	 * is only printed, and leaves all fields blank. A JSONException goes up to onPostExecute,
	 * which shows a toast. Each key is read through getStringFromJson with a fallback text of "0"
	 * for amounts and "" for text, so payAmount "25" shows "25元".
	 */
	private void diplayValue(String strJson) throws JSONException {
		try {
			JSONTokener jsonTokener = new JSONTokener(strJson);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			// The order id shown comes from the intent, not from the response.
			tvOrderID.setText(orderid);
			tvDriverFee.setText("" + getStringFromJson(jsonObject, "payAmount", "0")
					+ "元");
			tvEndTime.setText(getStringFromJson(jsonObject, "endtime", ""));
			tvStartAddr.setText(getStringFromJson(jsonObject, "startaddress", ""));
			tvEndAddr.setText(getStringFromJson(jsonObject, "endaddress", ""));
			tvTotalFee.setText("" + getStringFromJson(jsonObject, "totalamount", "0")
					+ "元");
			tvDistance.setText("" + getStringFromJson(jsonObject, "distance", "0")
					+ "公里");
			tvWaitFee.setText(getStringFromJson(jsonObject, "waitamount", "0") + "元");
			tvPayWay.setText(getStringFromJson(jsonObject, "paymode", ""));
			tvCompanyTC.setText(getStringFromJson(jsonObject, "agentticheng", "0")
					+ "元");
			tvInCome.setText(getStringFromJson(jsonObject, "driverticheng", "0")
					+ "元");
			tvStartTime.setText(getStringFromJson(jsonObject, "starttime", ""));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the top bar back button is handled; it closes the screen.
		switch (v.getId()) {

		case R.id.btn_include_topbar_back:
			finish();
			break;

		default:
			break;
		}
	}
}
