/*
 * Android screen where a driver reviews and edits an order's driving fee, waiting fee, durations,
 * plate and end address before settlement. The order arrives as the serializable "OrderInfo"
 * extra, and init copies its values into the fields, showing each stored duration in seconds as
 * hours plus rounded-up minutes. Text watchers tidy what is typed and recompute the fees through
 * calFee and calWaitFee. Meanwhile an InitTask looks up the current address and hands it to
 * UIHandler. The Next button checks the driving fee, writes the edited values back into the same
 * OrderInfo and passes it on to SettleActivity.
 */
package com.solrevan.driverapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.myenum.UserType;
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.Utils;

import java.io.Serializable;

/**
 * Also serves as the click listener for the top bar's back and price-list buttons, which onClick
 * dispatches by view id.
 */
public class FillFee2Activity extends BaseActivity implements View.OnClickListener{
	private EditText etDJFee , etWaitFee , etEndAddr , etHour , etMinute , etWaitHour , etWaitMinute; 
	private TextView tvOrderID , tvType;
	private Button btnNext;

	/**
	 * Filled by getVlaueFromIntent at the start of init; every later step reads it without a null
	 * check, so the "OrderInfo" extra must be present.
	 */
	private OrderInfo mOrderInfo = null;

	/**
	 * Static handle used by finishSelf; it is set once the layout is built and cleared in
	 * onDestroy.
	 */
	private static FillFee2Activity instance;
	private EditText etPotal;
	private EditText etPotalNum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fillfee2);
		init();
		addListener();
		instance = this;
	}
	private void init() {
		// Must run first, because every line below reads mOrderInfo.
		getVlaueFromIntent();
		initTopBar("费用填写", null, R.drawable.ic_price_list, this);
		
		btnNext = (Button)findViewById(R.id.btn_activity_fillfee2_next);
		tvOrderID = (TextView)findViewById(R.id.tv_activity_fillfee2_orderid);
		tvType = (TextView)findViewById(R.id.tv_activity_fillfee2_type);
		etDJFee = (EditText)findViewById(R.id.et_activity_fillfee2_dj_fee);
		etWaitFee = (EditText)findViewById(R.id.et_activity_fillfee2_wait_fee);
		etEndAddr = (EditText)findViewById(R.id.et_activity_fillfee2_endaddr);
		etHour = (EditText)findViewById(R.id.et_activity_fillfee2_hour);
		etPotal = (EditText)findViewById(R.id.et_activity_fillfee2_plate);
		etPotalNum = (EditText)findViewById(R.id.et_activity_fillfee2_plate_nul);
		etMinute = (EditText)findViewById(R.id.et_activity_fillfee2_minute);
		etWaitHour = (EditText)findViewById(R.id.et_activity_fillfee2_wait_hour);
		etWaitMinute = (EditText)findViewById(R.id.et_activity_fillfee2_wait_minute);

		etEndAddr.setHint("位置获取中...");

		etPotal.setText(mOrderInfo.plate);
		etPotalNum.setText(mOrderInfo.plate_num);
		
		tvOrderID.setText(mOrderInfo.orderid);
		tvType.setText(UserType.getUserType(mOrderInfo.user_type));
		
		// A nonzero yjamount is shown as the fee and stays fixed, since calFee only recomputes
		// when yjamount is 0.
		if(mOrderInfo.yjamount == 0){
			etDJFee.setText(""+ mOrderInfo.djPrice);
		}else{
			etDJFee.setText(""+ mOrderInfo.yjamount);
		}
		etWaitFee.setHint("0");

		// The value is treated as seconds, with a one-minute minimum. Leftover seconds round up,
		// so 3725 gives 1 hour, a remainder of 125 seconds, and 2 + 1 = 3 minutes.
		if(mOrderInfo.djTimeInMissis <61){
			etHour.setText("0");
			etMinute.setText("1");
		}else{
			int iHour = mOrderInfo.djTimeInMissis/3600;
			int restSeconds = mOrderInfo.djTimeInMissis%3600;

			int iMinute = restSeconds /60 + (restSeconds %60  == 0 ? 0 : 1);
			etHour.setText(String.valueOf(iHour));
			etMinute.setText(String.valueOf(iMinute));	
		}

		// The same hour/minute split as the driving time, but zero or negative waiting shows as 0
		// h 0 min.
		if(mOrderInfo.waitTimeInMillis < 1){
			etWaitHour.setText("0");
			etWaitMinute.setText("0");
		}else{

			int iHour = mOrderInfo.waitTimeInMillis/3600;
			int restSeconds = mOrderInfo.waitTimeInMillis%3600;

			int iMinute = restSeconds /60 + (restSeconds %60  == 0 ? 0 : 1);
			etWaitHour.setText(String.valueOf(iHour));
			etWaitMinute.setText(String.valueOf(iMinute));	
		}

		etDJFee.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// A fee beginning with "0" is cleared through msg_2, so values such as "0" or
				// "0.5" cannot stay in the field.
				if(etDJFee.getText().toString().startsWith("0")){
					UIHandler.sendEmptyMessage(msg_2);
				}
			}
		});
		etWaitFee.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {

				String str = etWaitFee.getText().toString().trim();	
				// A lone "-" or a leading "0" is cleared through msg_3. This includes a computed
				// wait fee such as "0", which leaves the "0" hint showing instead.
				if(str.startsWith("0") || "-".equals(str)){
					UIHandler.sendEmptyMessage(msg_3);
				}
			}
		});
		etHour.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String str = etHour.getText().toString().trim();
				// "05" becomes "5". That setText fires this watcher again, and the second pass
				// reaches calFee. Empty or "-" becomes "0", whose length of 1 also ends in calFee.
				if (str.startsWith("0")&& str.length() == 2) {
					etHour.setText(str.replaceFirst("0", ""));
					setSelection(etHour.getText());
				} else if ("-".equals(str) || str.equals("")) {
					etHour.setText("0");
					setSelection(etHour.getText());
				} else {
					calFee();
				}

			}
		});		


		etMinute.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String str = etMinute.getText().toString().trim();

				if (str.startsWith("0")&& str.length() == 2) {
					etMinute.setText(str.replaceFirst("0", ""));
					setSelection(etMinute.getText());
				} else if ("-".equals(str) || str.equals("")) {
					etMinute.setText("0");
					setSelection(etMinute.getText());
				} else {
					// Values above 59 are clamped to "59". The rewrite re-fires the watcher, which
					// then calls calFee with 59.
					if(Integer.parseInt(str) > 59){
						etMinute.setText("59");
					} else {
						calFee();
					}
				}
			}

		});

		etWaitHour.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String str = etWaitHour.getText().toString().trim();
				if (str.startsWith("0")&& str.length() == 2) {
					etWaitHour.setText(str.replaceFirst("0", ""));
					setSelection(etWaitHour.getText());
				} else if ("-".equals(str) || str.equals("")) {
					etWaitHour.setText("0");
					setSelection(etWaitHour.getText());
				} else {
					calWaitFee();
				}

			}
		});		


		etWaitMinute.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int befo, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String str = etWaitMinute.getText().toString().trim();

				if (str.startsWith("0")&& str.length() == 2) {
					etWaitMinute.setText(str.replaceFirst("0", ""));
					setSelection(etWaitMinute.getText());
				} else if ("-".equals(str) || str.equals("")) {
					etWaitMinute.setText("0");
					setSelection(etWaitMinute.getText());
				} else {
					// Clamps waiting minutes above 59 to "59". The rewrite re-fires the watcher,
					// which then calls calWaitFee with 59.
					if(Integer.parseInt(str) > 59){
						etWaitMinute.setText("59");
					} else {
						calWaitFee();
					}
				}
			}

		});
		

		// Runs after the watchers are attached, so writing the computed fees also passes them
		// through the fee-field watchers.
		calFee();
		calWaitFee();
		

		// The fee and time fields are locked unless the matching MyConstants flag allows editing,
		// and are always locked when the device model is "M488".
		if(!MyConstants.isFill2_A_Edit || "M488".equalsIgnoreCase(android.os.Build.MODEL)){
			etDJFee.setEnabled(false);
			etDJFee.setFocusable(false);
		}
		if(!MyConstants.isFill2_T_Edit || "M488".equalsIgnoreCase(android.os.Build.MODEL)){
			etHour.setEnabled(false);
			etHour.setFocusable(false);
			etMinute.setEnabled(false);
			etMinute.setFocusable(false);
			etWaitHour.setEnabled(false);
			etWaitHour.setFocusable(false);
			etWaitMinute.setEnabled(false);
			etWaitMinute.setFocusable(false);
		}
		if(!MyConstants.isFill2_W_Edit){
			etWaitFee.setEnabled(false);
			etWaitFee.setFocusable(false);
		}


		// Started last, so the address lookup runs after all fields and watchers are ready.
		new InitTask().execute();
	}


	private void addListener() {

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//是否为空或者为0
				String djfeestr = StringUtils.dealStringWithNull(etDJFee.getText().toString());
				boolean isError = false;

				// An empty, unparsable, zero or negative driving fee is rejected with a toast, and
				// nothing is sent on.
				if(djfeestr.equals("")){
					isError = true;
				}else{
					try{
						double fee = Double.parseDouble(djfeestr);
						if(fee <= 0){
							isError = true;
						}
					}catch(Exception e){
						isError = true;
					}
				}

				if(isError){
					showToast("金额不能为0");
					return;
				}


				String dPrice = etDJFee.getText().toString();
				String tempPrice = etWaitFee.getText().toString();

				// An empty wait fee, or a lone decimal point, counts as 0, so parsing it below does
				// not fail.
				if(tempPrice.equals("") || tempPrice.equals(null) || tempPrice.trim().equals(".")){
					tempPrice = "0";
				}
				String wPrice = tempPrice;

				Intent intent = new Intent(FillFee2Activity.this, SettleActivity.class);

				// Durations are read back from the hour/minute fields as seconds, so any edits
				// made here replace the original values.
				mOrderInfo.waitTimeInMillis = getWaitSeconds();
				mOrderInfo.djTimeInMissis = getDJSeconds();

				mOrderInfo.waitPrice = Double.parseDouble(wPrice);
				mOrderInfo.distacne = 0.0; 
				mOrderInfo.djPrice = Double.parseDouble(dPrice);

				mOrderInfo.plate = etPotal.getText().toString();
				mOrderInfo.plate_num = etPotalNum.getText().toString();

				mOrderInfo.endaddress = etEndAddr.getText().toString();

				// Uses the same "OrderInfo" key this screen reads, so SettleActivity receives the
				// edited object.
				intent.putExtra("OrderInfo", mOrderInfo);
				startActivity(intent);
			}
		});
	}


	/**
	 * Moves the cursor to the end after a watcher rewrites a field, so typing continues after the
	 * new text.
	 */
	private void setSelection(CharSequence text) {
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	/**
	 * Lets other screens close this one through the static instance set in onCreate and cleared
	 * in onDestroy. It does nothing if no instance is alive.
	 */
	public static void finishSelf(){
		if(instance != null){
			instance.finish();
		}
	}

	/**
	 * Created on the main thread with the activity. Work posted here from InitTask's background
	 * thread therefore touches views on the UI thread.
	 */
	Handler UIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clearing is posted here instead of done inside afterTextChanged.
			case msg_2:
				etDJFee.setText("");
				break;
			case msg_3:
				etWaitFee.setText("");
				break;
			case msg_4:
				// Replaces the loading hint with the address resolved by InitTask.
				etEndAddr.setText((String) msg.obj);
				break;
			case msg_7:
				etWaitMinute.setHint("0");
				break;
			case msg_8:
				etWaitMinute.setText("59");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * An empty field reads as "0", so the Integer.parseInt calls in calFee and calWaitFee do not
	 * fail on a cleared field.
	 */
	public String getStrFromEditText(EditText editText){
		String text = editText.getText().toString().trim();
		if(text.equals("")){
			text = "0";
		}
		return text;
	}

	/**
	 * Adds the two prices as whole numbers. Any non-integer text, such as "12.5", is caught and
	 * gives 0.
	 */
	private int getTotalInCome(String driverPrice , String waitPrice){
		int total = 0;
		try{
			int waitFee = Integer.parseInt(waitPrice);
			int driverFee = Integer.parseInt(driverPrice);
			total = driverFee + waitFee;
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return total;
	}

	//计算等待时间
	private int getWaitSeconds(){
		String strHour = etWaitHour.getText().toString().trim();
		String strMinute = etWaitMinute.getText().toString().trim();

		int hour = 0 , minute = 0;

		if (!"".equals(strHour)) {
			hour = Integer.parseInt(strHour);
		}
		if (!"".equals(strMinute)) {
			minute = Integer.parseInt(strMinute);
		}

		// For example, 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds. A non-numeric field
		// would throw here.
		return hour * 3600 + minute * 60;
	}


	//计算代驾时间
	private int getDJSeconds(){
		String strHour = etHour.getText().toString().trim();
		String strMinute = etMinute.getText().toString().trim();

		int hour = 0 , minute = 0;

		if (!"".equals(strHour)) {
			hour = Integer.parseInt(strHour);
		}
		if (!"".equals(strMinute)) {
			minute = Integer.parseInt(strMinute);
		}

		return hour * 3600 + minute * 60;
	}

	//计算金额
	private void calFee(){
		// The fee is recomputed only when the order has no fixed yjamount. The reference time is
		// endTime when getuseStartTime() is 2, startTime when it is 1, and otherwise empty. The
		// duration is passed in whole minutes.
		if(mOrderInfo.yjamount == 0){
			int hour = Integer.parseInt(getStrFromEditText(etHour));
			int minute = Integer.parseInt(getStrFromEditText(etMinute));
			String defualtTime = "";
			if(mOrderInfo.getuseStartTime() == 2){
				defualtTime = mOrderInfo.endTime;
			}else if(mOrderInfo.getuseStartTime() == 1){
				defualtTime = mOrderInfo.startTime;
			}
			etDJFee.setText(""+ calDJAmount2(defualtTime ,hour*60 + minute));
		}
	}

	//计算等待金额
	synchronized private void calWaitFee(){

		int hour = Integer.parseInt(getStrFromEditText(etWaitHour));
		int minute = Integer.parseInt(getStrFromEditText(etWaitMinute));

		// The result is written to etWaitFee, which fires that field's watcher.
		etWaitFee.setText(""+ calWaitAmount(hour*60 + minute));
	}

	private void getVlaueFromIntent(){
		Serializable serializable = getIntent().getSerializableExtra("OrderInfo");
		mOrderInfo = (OrderInfo) serializable;
	}

	private String int2String(int sec){
		// The hour count wraps at 24, so 90061 seconds gives 25 % 24 = 1 hour, 1 minute and 1
		// second, and whole days are dropped.
		int hor = (sec/3600) % 24;
		int min = (sec/60) % 60;
		int secd = sec % 60;
		return new StringBuilder().append(hor).append("小时")
				.append(min).append("分钟").append(secd).append("秒").toString();
	}

	private void backToFinish(){
		// Drops the receiver's cached order list and broadcasts ORDER_LIST before closing this
		// screen.
		MyReceiver.orderList = null;
		Intent intent = new Intent();
		intent.setAction("android.intent.action.ORDER_LIST");
		sendBroadcast(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Clears the static handle only if it still points here, so a newer instance is not lost
		// when an older one is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the hardware back key, so the top bar's back button is the way to leave. Other
		// keys return false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return false;
	}


	/**
	 * Message codes shared by the watchers, InitTask and UIHandler.
	 */
	final int msg_2 = 2;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_7 = 7;
	final int msg_8 = 8;



	final String TAG = "FillFee2Activity";
	// 异步载入数据
	class InitTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// The location lookup runs off the UI thread, and its result is posted as msg_4 to
			// fill the end address.
			String addr =  getLocation(MyApplication.getInstance().getBdLocation());

			Message msg = UIHandler.obtainMessage();
			msg.obj = addr;
			msg.what = msg_4;
			UIHandler.sendMessage(msg);

			return null;
		}
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_include_topbar_navi_1:
			// Opens the price list in HtmlActivity, using the title and URL extras it reads.
			Intent intent = new Intent(this , HtmlActivity.class);
			intent.putExtra("title", "收费标准");
			intent.putExtra("url", Utils.getSystemPriceURL(getResources()));
			startActivity(intent);
			break;

		default:
			break;
		}

	}

}
