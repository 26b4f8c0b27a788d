/*
 * Fee entry screen for one order received as a serialized OrderInfo extra: init fills the plate,
 * distance, time, type and price fields from it, and addListener wires the submit button. That
 * button validates the fields, writes them back into the order and opens SettleActivity with
 * request 102. Text watchers on price, distance and wait amount post numbered messages to
 * UIHandler, which clears the field on the main thread. InitTask looks up the end address off the
 * main thread and posts it through the same handler. MyConstants flags and one device model decide
 * which fields stay editable and whether submitting calls customer service instead.
 */
package com.solrevan.driverapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.Utils;

import java.io.Serializable;

public class FillFeeActivity extends BaseActivity implements View.OnClickListener{

	private OrderInfo mOrderInfo;
	private EditText distance,etEndAddr,etPotal,etPotalNum,etPrice,waitPrice;
	private TextView tvUseTime,tvType, tvWaitTime;
	private Button btnNext,btnBack;
	private static FillFeeActivity instance;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fillfee);
		init();
		addListener();
		instance  =this;
	}

	private void init() {
		getVlaueFromIntent();
		initTopBar("费用填写", null, R.drawable.ic_price_list, this);
		
		btnNext = (Button) findViewById(R.id.btn_activity_fillfee_next);
		btnBack = (Button) findViewById(R.id.btn_activity_fillfee_back);
		
		// With no recorded distance and distance editing off (by flag or on the M488 model), the
		// distance field is locked below, so the submit button becomes a customer-service call;
		// the click handler checks the same condition.
		if(0==mOrderInfo.distacne){
			if(!MyConstants.isFill_D_Edit
					||"M488".equalsIgnoreCase(Build.MODEL)
					){
				btnNext.setText("联系客服");
				btnBack.setVisibility(View.VISIBLE);
			}
		}
		
		etEndAddr = (EditText) findViewById(R.id.et_activity_fillfee_endaddr);
		etPotal = (EditText) findViewById(R.id.et_activity_fillfee_plate);
		etPotalNum = (EditText) findViewById(R.id.et_activity_fillfee_plate_nul);
		etEndAddr.setHint("位置获取中...");
		etPotal.setText(mOrderInfo.plate);
		etPotalNum.setText(mOrderInfo.plate_num);

		distance = (EditText) findViewById(R.id.djdistance);
		TextView orderidTvv=(TextView) findViewById(R.id.userord);
		etPrice = (EditText) findViewById(R.id.et_activity_fillfee_price);
		waitPrice = (EditText) findViewById(R.id.ddjety);
		tvUseTime = (TextView) findViewById(R.id.starttime);
		tvType = (TextView) findViewById(R.id.tv_activity_fillfee_type);
		tvWaitTime = (TextView) findViewById(R.id.tv_billingmode_nor_waittime);

		// int2String reads its argument as seconds: 3725 shows as 1 小时 2 分钟 5 秒.
		tvUseTime.setText(int2String(mOrderInfo.djTimeInMissis));
		tvWaitTime.setText(int2String(mOrderInfo.waitTimeInMillis));//等待时间
		tvType.setText(mOrderInfo.getUser_type());
		if(0.0 == mOrderInfo.distacne){
			distance.setHint("0");
		}else{
			distance.setText(""+mOrderInfo.distacne);
		}
		orderidTvv.setText(mOrderInfo.orderid);
		// A nonzero yjamount is shown instead of djPrice and marked with the bargain icon;
		// setCompoundDrawables draws by the drawable's bounds, so the 21x42 bounds must be set
		// first or the icon has no size.
		if(mOrderInfo.yjamount==0){
			etPrice.setText(mOrderInfo.djPrice + "");
		}else {
			etPrice.setText(mOrderInfo.yjamount + "");
			Drawable drawableRight=getResources().getDrawable(R.drawable.ic_bargain);
			drawableRight.setBounds(0,0,21,42);
			etPrice.setCompoundDrawables(null,null,drawableRight,null);
			etPrice.setCompoundDrawablePadding(10);
		}
		// Wait time in seconds is rounded up to whole minutes before pricing: 125 gives 2 with
		// remainder 5, so 3 minutes.
		int waittime = mOrderInfo.waitTimeInMillis / 60;
		if(mOrderInfo.waitTimeInMillis % 60 != 0){
			waittime ++;
		}
		waitPrice.setText(calWaitAmount(waittime)+"");
		
		etPrice.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// Any text starting with 0 is cleared, so 0, 05 and also 0.5 cannot stay; the
				// clearing goes through UIHandler, so it runs after this callback returns, not
				// inside the watcher.
				String str = etPrice.getText().toString();
				if(str.startsWith("0")){
					UIHandler.sendEmptyMessage(2);
				}
			}
		});
		// The price follows the distance only when no yjamount is set; an agreed amount is never
		// overwritten by typing a distance.
		if(mOrderInfo.yjamount==0){
			distance.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					String str = distance.getText().toString().trim();
					
					// A leading 0 or a lone minus sign clears the distance through message 1.
					if(str.startsWith("0") || "-".equals(str)){
						UIHandler.sendEmptyMessage(1);
					}else{
						
						if(str == null || "".equalsIgnoreCase(str)){
							etPrice.setHint("0");
						}else {
							String defualtTime = mOrderInfo.startTime;
							// calDJAmount gets the start time from getStartTime (order id and
							// stored startTime) plus the typed distance; a result of 0 turns the
							// price into free decimal input instead of filling it.
							int price = calDJAmount(getStartTime(mOrderInfo.orderid,defualtTime), str);
							if(price==0){
								etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								etPrice.setHint("");
							}else {
								// The distance is read as kilometres: 12.5 gives 12500 metres for
								// getMileAddExtraPrice, and text that does not parse, such as
								// 1.2.3, counts as 0 metres. Setting the price text also runs the
								// price watcher above.
								double metres = 0;
								try {
									metres = Double.parseDouble(str)*1000;
								} catch (Exception e) {
									metres =0;
									e.printStackTrace();
								}
								price =	Utils.getMileAddExtraPrice(metres, price);
								etPrice.setText(String.valueOf(price));
							
							}
					}
					}
				}
			});
		
		}	
			
			waitPrice.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					String str =  waitPrice.getText().toString().trim();
					if(str.startsWith("0") || "-".equals(str)){
						UIHandler.sendEmptyMessage(3);
					}
				}
			});

			// Starts the end-address lookup; until its message arrives the field shows the hint
			// set earlier.
			new InitTask().execute();
		
			// Disabling a field blocks only user input; values already set in code stay. Price and
			// distance are locked by their flags or on the M488 model, wait amount by its flag
			// alone.
			if(!MyConstants.isFill_A_Edit
					||"M488".equalsIgnoreCase(Build.MODEL)
					){
				etPrice.setEnabled(false);
				etPrice.setFocusable(false);
			}
			
			if(!MyConstants.isFill_D_Edit
					||"M488".equalsIgnoreCase(Build.MODEL)
					){
				
				distance.setEnabled(false);
				distance.setFocusable(false);
			}
			
			if(!MyConstants.isFill_W_Edit){
				waitPrice.setEnabled(false);
				waitPrice.setFocusable(false);
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and other keys return false without reaching the
		// superclass, so the screen is left through its buttons.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		return false;
	}

	//get address data
	class InitTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			// This runs off the main thread, so the address is handed to UIHandler instead of
			// being set on the view here.
			String addr = getLocation(MyApplication.getInstance().getBdLocation());
			Message msg = UIHandler.obtainMessage();
			msg.obj = addr;
			msg.what = msg_4;
			UIHandler.sendMessage(msg);
			return null;
		}
		
	}
	
	final int msg_4 = 4;
	/**
	 * Built while the activity is constructed on the main thread, so every message runs there: 1,
	 * 2 and 3 clear distance, price and wait amount, and msg_4 writes the looked-up address into
	 * the end-address field.
	 */
	Handler UIHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				distance.setText("");
				break;
			case 2:
				etPrice.setText("");
				break;
			case 3:
				waitPrice.setText("");
				break;
			case msg_4:
				etEndAddr.setText((String)msg.obj);
			default:
				break;
			}
		}
	};
	
	private void addListener() {
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 // Same condition as in init: with no distance and distance locked, the button
				 // calls customer service instead of submitting.
				 if(0==mOrderInfo.distacne
						&&(!MyConstants.isFill_D_Edit
						||"M488".equalsIgnoreCase(Build.MODEL))
						){
						//call phone
						takePhone(MyConstants.service_phone);
				 }else{
					boolean  isError = false;
					
					// Distance must parse to a positive number; empty, unparsable or non-positive
					// text all give the same toast, and the price is checked only after distance
					// passes.
					String distancestr = StringUtils.dealStringWithNull(distance.getText().toString());
					if(distancestr.equals("")){
						isError = true;
					}else {
						try {
							double distance = Double.parseDouble(distancestr);
							if(distance<=0){
								isError = true;
							}
						} catch (Exception e) {
							isError = true;
						}
					}
					
					if(isError){
						showToast("代驾里程不能为0");
					}else {
					
						String pricestr = StringUtils.dealStringWithNull(etPrice.getText().toString());
						if(pricestr.equals("")){
							isError = true;
						}else {
							try {
								double price = Double.parseDouble(pricestr);
								if(price<=0){
									isError = true;
								}
							} catch (Exception e) {
								isError = true;
							}
						}
						
						if(isError){
							showToast("代驾金额不能为0");
						}else{
							String dPrice = etPrice.getText().toString();
							String tempPrice = waitPrice.getText().toString();
							// An empty wait amount, or a lone decimal point, is sent as 0; distance
							// and price have already been checked to parse as positive numbers.
							if(tempPrice.equals("") || tempPrice.equals(null) || tempPrice.trim().equals(".")){
								tempPrice = "0";
							}
							String wPrice = tempPrice;
							Intent intent = new Intent(FillFeeActivity.this, SettleActivity.class);
							String strDis = distance.getText().toString().trim();
							
							// The checked values are written back into mOrderInfo, which goes to
							// SettleActivity under the same OrderInfo key this screen reads;
							// request code 102 is matched in onActivityResult.
							mOrderInfo.waitPrice = Double.parseDouble(wPrice);
							mOrderInfo.distacne = Double.parseDouble(strDis);
							mOrderInfo.plate = etPotal.getText().toString().trim();
							mOrderInfo.djPrice = Double.parseDouble(dPrice);
							mOrderInfo.plate_num = etPotalNum.getText().toString().trim();
							mOrderInfo.endaddress = etEndAddr.getText().toString().trim();
							intent.putExtra("OrderInfo", mOrderInfo);
							
							startActivityForResult(intent,102);
						}
					}
				}
			}
		});
		
		btnBack.setOnClickListener(this);
	}
	
	/**
	 * Lets other screens close the last created instance; onDestroy clears it, so it never points
	 * to a destroyed activity.
	 */
	public static void finishSelf(){
		if(null!=instance){
			instance.finish();
		}
	}
	
	/**
	 * Casts the OrderInfo extra; init reads mOrderInfo right after this call, so it has to run
	 * first.
	 */
	private void getVlaueFromIntent() {
		Serializable serializable = getIntent().getSerializableExtra("OrderInfo");
		mOrderInfo = (OrderInfo) serializable;
	}

	private void backToFinish() {
		
		// Drops the static order list in MyReceiver and flags OrderActivity to reload before
		// closing.
		MyReceiver.orderList = null;
		OrderActivity.IS_NEED_REFRESH = true;
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 from SettleActivity re-reads mOrderInfo from the launching intent; fields
		// already on screen are not refreshed.
		if(requestCode==102&&resultCode==1){
			getVlaueFromIntent();
		}
	}
	
	private String int2String (int sec){
		int hor = sec /3600 %24;
		int min = sec /60 %60;
		int secd = sec %60;
		return hor +" 小时"+ min +" 分钟" + secd +" 秒";
	}

	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity first; backToFinish then still resets the
		// shared order state.
		super.onBackPressed();
		backToFinish();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points here, so a newer instance stored
		// by its own onCreate is kept.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_include_topbar_back:
				backToFinish();
				break;
			case R.id.btn_include_topbar_navi_1:
				// The price-list icon opens the fee standards page in HtmlActivity through its
				// title and url extras.
				Intent intent = new Intent(FillFeeActivity.this, HtmlActivity.class);
				intent.putExtra("title", "收费标准");
				intent.putExtra("url", Utils.getSystemPriceURL(getResources()));
				startActivity(intent);
				break;
			case R.id.btn_activity_fillfee_back:
				// Unlike the top-bar back, this leaves MyReceiver.orderList untouched and only
				// flags a refresh.
				finish();
				OrderActivity.IS_NEED_REFRESH = true;
				break;
		}
	}
	
}
