/*
 * Lets the driver enter or scan a coupon number for an order, check it with the server and return
 * its value. init fills the field with any number already stored for the order. Tapping rLayCap
 * starts CaptureActivity with request code 1, and its "result" extra fills the field. Confirm
 * sends a QUREYCOUPON command through QueryTask, and Gson maps the reply into CouponInfo. On
 * success the activity stores the number and value and finishes with result code 1. Cancel and
 * back return the code from getResultCode.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.CouponInfo;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.zxing.CaptureActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 代金卷使用界面
 * 
 */
public class VouchersActivity extends BaseActivity implements View.OnClickListener {
	
	private RelativeLayout rLayCap;
	private EditText etVoucher;
	private Button btnConfirm, btnCancle;
	
	private String orderID;
	private UtilTools tools;
	/**
	 * Set true when the server answers with result 1, the invalid coupon code. It chooses the
	 * result code when the screen is left without a success.
	 */
	private boolean isFail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vouchers);
		init();
		addListener();
	}

	private void init() {
		orderID = getIntent().getStringExtra("orderid");
		tools = new UtilTools(this);
		initTopbar();
		rLayCap = (RelativeLayout) findViewById(R.id.rlay_activity_vouchers_1);
		etVoucher = (EditText) findViewById(R.id.et_activity_vouchers_bh);
		btnConfirm = (Button) findViewById(R.id.btn_activity_vouchers_yes);
		btnCancle = (Button) findViewById(R.id.btn_activity_vouchers_no);
		// Puts the cursor after the pre-filled number so the driver can edit it.
		String vouNum = getVouNumOrderID(orderID);
		if (vouNum != null) {
			etVoucher.setText(vouNum);
			etVoucher.setSelection(vouNum.length());
		}
	}
	
	private void hiddenSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void initTopbar() {
		initTopBar("使用代金券", R.drawable.ic_back, null, this);
	}

	private void addListener() {
		rLayCap.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}
	
	/**
	 * Returns RESULT_OK (-1) after an invalid coupon, otherwise -2. The success path returns 1, so
	 * the caller gets three distinct codes.
	 */
	private int getResultCode(boolean isFail) {
		if (isFail) {
			return RESULT_OK;
		} else {
			return -2;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlay_activity_vouchers_1:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 1);
			break;
			
		case R.id.btn_activity_vouchers_yes: //确认按钮
		case R.id.btn_include_topbar_navi_1: //导航栏确认
			String couponBh = etVoucher.getText().toString().trim();
			// The trimmed text is rejected when it is empty or the literal "null".
			if (couponBh == null || "null".equals(couponBh)
					|| "".equals(couponBh)) {
				
				showToast("请输入代金券号");
				
			} else {
				
				// A number equal to the one already stored for this order is rejected and not
				// sent.
				String oldBouponBh = getVouNumOrderID(orderID);
				if (oldBouponBh != null && oldBouponBh.equals(couponBh)) {
					
					showToast("请输入不同的代金券号");
				
				} else {
					// The number is stored against the order only once the server accepts it, so
					// a number whose check failed can be entered again.
					new QueryTask().execute(new String[]{couponBh});
				}
			}
			break;
			
		case R.id.btn_activity_vouchers_no: //取消按钮
		case R.id.btn_include_topbar_back:
			setResult(getResultCode(isFail));
			finish();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the result goes
		// back with it.
		setResult(getResultCode(isFail));
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only scans that return RESULT_OK are used, and a literal "null" leaves the field
		// unchanged.
		if (resultCode == RESULT_OK) {
			String barCode = data.getStringExtra("result");
			if (barCode != null && !"null".equals(barCode)) {
				etVoucher.setText(barCode);
			}
		}
	}

	class QueryTask extends AsyncTask<String, String, CouponInfo> {
		ProgressDialog proDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(VouchersActivity.this);
			proDialog.setMessage("正在查询卡券信息...");
			proDialog.show();
		}
		
		@Override
		protected CouponInfo doInBackground(String... params) {
			try {
				// params holds one element, the coupon number.
				String strCmd = CreateJsonCmd.createCmd("QUREYCOUPON", getDriverBh(),
						params, getApplicationVersion());
				
				String strJson = CustomerHttpClient.post(tools.getHttpUrl(), strCmd);
				if (strJson != null && !"".equals(strJson)) {
					// Any exception, including a body that is not valid JSON, is printed and gives
					// null, which onPostExecute reports as a failed check.
					Type listType = new TypeToken<CouponInfo>() {}.getType();
					Gson gson = new Gson();
					return gson.fromJson(strJson, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(CouponInfo result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// The keyboard is hidden on every outcome.
			hiddenSoftInput();
			if (result == null) {
				showToast("卡券验证失败");
			} else {
				// Code 0 means the coupon is accepted and 1 means it is invalid. Any other code
				// shows no message and leaves isFail unchanged.
				if (result.getResult() == 0) {
					try {
						// The number is read from the field when the task ends, not taken from the
						// request.
						String num = etVoucher.getText().toString().trim();
						// A price that is missing or not numeric fails the check: the screen stays
						// open with the failure message.
						double value = Double.parseDouble(result.getPrice());
						writeVouNumToShared(orderID, num);
						writeVouValueToShared(num, ""+value);
						
						Intent data = new Intent();
						data.putExtra("vouchersValue", value);
						data.putExtra("vouchersNum", num);
						// The value is returned as a double: price "20" gives 20.0, which is also
						// stored as the text "20.0".
						setResult(1, data);
						finish();
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						showToast("卡券验证失败");
					} catch (NullPointerException npe) {
						npe.printStackTrace();
						showToast("卡券验证失败");
					}
				} else if (1 == result.getResult()) {
					showToast("无效的卡券");
					isFail = true;
				}
			}
		}
	}
}
