/*
 * Shows the driver's current order as a one-item list and keeps it refreshed. Button clicks, the
 * broadcast receiver, lifecycle callbacks and launch-intent flags all post messages to mHandler,
 * which does the actual work on the main thread. A refresh (MSG_3) calls MyOrderHelp, whose
 * onGetOrderResult either shows the empty layout or shows the order, keeps it in mOrderInfo and
 * posts MSG_4. MSG_4 runs a TypeChangeTask, and its OnTypeChanged stores card, password and hotel
 * flag keyed by order id. Quick creation goes through CreateOrderHelp, and a successful create
 * triggers a refresh that also fetches rules.
 */
package com.solrevan.driverapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.MyOrderAdapter;
import com.solrevan.driverapp.dao.TypeChangedListener;
import com.solrevan.driverapp.help.CreateOrderHelp;
import com.solrevan.driverapp.help.MyOrderHelp;
import com.solrevan.driverapp.help.TypeChangeTask;
import com.solrevan.driverapp.model.CreateOrderCondition;
import com.solrevan.driverapp.model.EnumJiesuanType;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.myenum.JiesuanType;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.UtilTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements OnClickListener, CreateOrderHelp.CreateOrderCallBack,MyOrderHelp.MyOrderHelpCallBack,TypeChangedListener {
	static final String TAG = "OrderActivity";

	/**
	 * Checked and cleared in onResume, so only the first resume after it is set to true posts a
	 * refresh.
	 */
	public static boolean IS_NEED_REFRESH = true;

	private Button btnCreate, btnQCCreate;

	private ListView mListView;

	private MyOrderAdapter adapter;

	private LinearLayout layNoData;

	private AlertDialog mAlertDialog;
	
	private MyOrderHelp help;
	
	private TypeChangeTask tcTask;
	
	private RefreshListReceiver receiver;
	
	/**
	 * Last non-null order from onGetOrderResult; MSG_4 and OnTypeChanged read its orderid, so they
	 * rely on a result having arrived first.
	 */
	private OrderInfo mOrderInfo;
	
	/**
	 * Message codes for mHandler: 1 quick create (obj is an optional phone number), 2 open the
	 * create screen, 3 refresh (obj is a Boolean for fetching rules), 4 type change, 5 cancel
	 * alert (obj is the text), 6 incoming-call prompt (obj is the number).
	 */
	final int MSG_1 = 1;
	final int MSG_2 = 2;
	final int MSG_3 = 3;
	final int MSG_4 = 4;
	final int MSG_5 = 5;
	final int MSG_6 = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		init();

		addListener();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init, which runs once per onCreate.
		unregisterReceiver(receiver);
	}

	private void init() {
		
		receiver = new RefreshListReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.ORDER_LIST");
		// Any broadcast with this action posts a delayed refresh through RefreshListReceiver.
		registerReceiver(receiver, filter);

		initTopBar("订单", null, R.drawable.ic_refresh, this);

		mListView = (ListView) findViewById(R.id.listview_activity_order);

		layNoData = (LinearLayout) findViewById(R.id.linear_activity_order_none);

		// The field names are crossed with the ids: btnQCCreate holds the plain create button and
		// btnCreate the quick-create one; onClick dispatches by view id, not by field.
		btnQCCreate = (Button) findViewById(R.id.btn_activity_order_create);

		btnCreate = (Button) findViewById(R.id.btn_activity_order_create_qc);
		
		Intent intent1 = this.getIntent();
		// Flag -2 shows a cancel alert and -3 an incoming-call prompt, each one second after
		// start. Overwriting the flag with 1 means a later read of this intent no longer matches
		// either case.
		if(intent1.getIntExtra("flag", 0) == -2){
			String strMsg = intent1.getStringExtra("msg");
			Message msg = Message.obtain(mHandler, MSG_5, strMsg);
			mHandler.sendMessageDelayed(msg, 1000);
			this.getIntent().putExtra("flag", 1);
		}else if(intent1.getIntExtra("flag", 0) == -3){
			String number = intent1.getStringExtra("number");
			Message msg = Message.obtain(mHandler, MSG_6, number);
			mHandler.sendMessageDelayed(msg, 1000);
			this.getIntent().putExtra("flag", 1);
		}

	}

	private void addListener() {

		btnCreate.setOnClickListener(this);

		btnQCCreate.setOnClickListener(this);

	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_1: // 快速创单
				String tel = (String) msg.obj;
				createOrder(tel);
				break;
			case MSG_2: // 跳转创单界面
				openAct_Create();
				break;
			case MSG_3: {
				// The Boolean is unboxed, so a sender must set obj; every MSG_3 sender in this
				// class does.
				boolean needGetRule = (Boolean) msg.obj;
				refreshData(needGetRule);
			}
				break;
			case MSG_4: //计费选择变更
				TypeChangeInfo tcInfo = new TypeChangeInfo();
				// The card falls back to the order's yuyueTel when passed to getCardByOrderID. The
				// task reports back through OnTypeChanged.
				String orderID = mOrderInfo.orderid;
				String defaultCard = mOrderInfo.yuyueTel;
				tcInfo.setOrderid(orderID);
				tcInfo.setJiesuanType(EnumJiesuanType.getJiesuanType(JiesuanType.DEFAULT));
				tcInfo.setCard(getCardByOrderID(orderID,defaultCard));
				tcInfo.setPassword(getPwdByOrderID(orderID));
				tcTask = new TypeChangeTask(OrderActivity.this, tcInfo);
				tcTask.setTypeChangedListener(OrderActivity.this);
				tcTask.execute();
				break;
			case MSG_5:
				orderCancle("订单取消",(String)msg.obj, R.raw.beep);
				break;
			case MSG_6:
				inCallOrder((String)msg.obj);
				break;
			default:
				break;
			}
		}

	};

	void createOrder(String tel) {
		CreateOrderCondition condition = new CreateOrderCondition();
		condition.setName("临时客户");
		// A null tel comes from the quick-create button, which sends an empty MSG_1; the
		// incoming-call path passes the caller's number instead.
		if(tel == null){
			condition.setTel(MyConstants.QC_CREATEORDER_TEL);
		} else {
			condition.setTel(tel);
		}
		condition.setPlate("");
		condition.setPlNum("");
		condition.setAddr(null);
		condition.setDriverBh(getDriverBh());
		// The outcome arrives in onCreateResult; without a network only a toast is shown.
		if (isNetWorkAvailable(this)) {
			CreateOrderHelp coHelp = new CreateOrderHelp(this, this);
			coHelp.execCreate(getDriverBh(), getHttpUrl(), condition);
		} else {
			showToast("网络不可用");
		}
	}

	void openAct_Create() {
		Intent intent = new Intent(this, CreateOrderActivity.class);
		startActivity(intent);
	}

	void refreshData(boolean needGetRule) {
		// Created lazily and reused for every refresh; results come back through onGetOrderResult.
		if (help == null) {
			help = new MyOrderHelp(this, this);
		}
		help.execGetOrder(getDriverBh(), getHttpUrl(),needGetRule);
	}
	
	void orderCancle(String title,String msg, int rawId){
		// Clears the stored guest location and order count before alerting the driver.
		writeObjectToShared("sp_guest_loc", "null");
		writeObjectToShared("sp_count_order", 0);
		MyApplication.mediaPlayer = MediaPlayer.create(OrderActivity.this, rawId);
		// Exceptions from the player are only printed, so the dialog below is still shown.
		try {
			if (MyApplication.mediaPlayer != null) {
				MyApplication.mediaPlayer.stop();
			}
			MyApplication.mediaPlayer.prepare();
			MyApplication.mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAlertDialog = getDialog2(title, msg,new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				// Stops and releases the shared player, closes the dialog and refreshes without
				// fetching rules.
				case R.id.btn_pop_dialog_style2_pos:
					if(MyApplication.mediaPlayer!=null){
						MyApplication.mediaPlayer.stop();
						MyApplication.mediaPlayer.release();
						MyApplication.mediaPlayer = null;
					}
					
					mAlertDialog.cancel();
					mAlertDialog = null;
					refreshData(false);
					break;
				}
			}
		},true);
	}
	
	void inCallOrder(final String tel ){
		mAlertDialog = getDialog("提示", "是否为"+tel+"创建一条订单?",  new OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btn_pop_dialog_style1_pos:
					// 确定
					Message msg = mHandler.obtainMessage();
					msg.obj = tel;
					msg.what = MSG_1;
					mHandler.sendMessage(msg);
					mAlertDialog.cancel();
					mAlertDialog = null;
					UtilTools tools = new UtilTools(getApplicationContext());
					tools.writeObjectToShared("sp_str_incall_stack", "null");
					break;
				case R.id.btn_pop_dialog_style1_nega:
					// 取消
					mAlertDialog.cancel();
					mAlertDialog = null;
					Intent intent = new Intent(OrderActivity.this, CancleOrderActivity.class);
					intent.putExtra("number", tel);
					startActivity(intent);
					break;
				}

			}
		},true);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		if (IS_NEED_REFRESH) {
			IS_NEED_REFRESH = false;

			Message msg = mHandler.obtainMessage();
			// The obj false means the refresh does not fetch the rules.
			msg.what = MSG_3;
			msg.obj = false;
			mHandler.sendMessageDelayed(msg, 500);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, " onActivityResult .. in .. ");
		// Only result code 100 triggers a refresh; other results are ignored.
		if (resultCode == 100) {

			MyLog.d(TAG, " onActivityResult .. in .. ok .. ");

			Message msg = mHandler.obtainMessage();
			msg.what = MSG_3;
			msg.obj = false;
			mHandler.sendMessageDelayed(msg, 500);

		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.btn_activity_order_create_qc:
			// Confirming sends MSG_1 with a null obj, so createOrder uses
			// MyConstants.QC_CREATEORDER_TEL.
			mAlertDialog = getDialog("提示", "确定快速创单?",  new OnClickListener() {

				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					case R.id.btn_pop_dialog_style1_pos:
						// 确定
						mHandler.sendEmptyMessage(MSG_1);
						mAlertDialog.cancel();
						mAlertDialog = null;
						break;
					case R.id.btn_pop_dialog_style1_nega:
						// 取消
						mAlertDialog.cancel();
						mAlertDialog = null;
						break;
					}

				}
			},true);
			break;
		case R.id.btn_activity_order_create:
			Intent intent = new Intent(this, CreateOrderActivity.class);
			startActivity(intent);
			break;
		// The top-bar refresh icon; initTopBar was given this activity as its listener.
		case R.id.btn_include_topbar_navi_1:
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_3;
			msg.obj = false;
			mHandler.sendMessageDelayed(msg, 500);
			break;
		}
		
	}

	@Override
	public void onCreateResult(boolean isSuc) {
		if (isSuc) {
			// Unlike the other refresh paths, a successful create passes true so the rules are
			// fetched as well.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_3;
			msg.obj = true;
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			showToast("抱歉,创单失败!");
		}
	}

	@Override
	public void onGetOrderResult(OrderInfo result,boolean needGetRule) {
		MyLog.d(TAG, "onGetOrderResult .. in .. ");
		// The count badge shows "1" or is hidden, because at most one order is ever listed.
		TextView tvCount = (TextView)getWindow().getContainer().findViewById(R.id.tv_order_count);
		if (result == null) {
			if (layNoData.getVisibility() == View.GONE) {
				layNoData.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			writeObjectToShared("sp_count_order", 0);
			tvCount.setVisibility(View.GONE);
			writeObjectToShared("sp_guest_loc", "null");
		} else {
			this.mOrderInfo = result;
			writeObjectToShared("sp_count_order", 1);
			tvCount.setText("1");
			tvCount.setVisibility(View.VISIBLE);
			if(layNoData.getVisibility() == View.VISIBLE){
				layNoData.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			List<OrderInfo> mListOrder = new ArrayList<OrderInfo>();
			mListOrder.add(result);
			adapter = new MyOrderAdapter(this, mListOrder);
			mListView.setAdapter(adapter);
			
			// Each non-null result starts one type-change check for the order just stored.
			mHandler.sendEmptyMessage(MSG_4);
			
			writeObjectToShared("sp_guest_loc", result.startLonLat);
		}
		

	}
	
	

	class RefreshListReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Posts the same 500 ms refresh without rules as onResume.
			if (intent.getAction().equals("android.intent.action.ORDER_LIST")) {
				
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_3;
				msg.obj = false;
				mHandler.sendMessageDelayed(msg, 500);
				
			}
			
		}
		
	}
	
	

	@Override
	public void OnTypeChanged(String text,String card,String pwd) {
		// A null or empty response is treated as a network failure.
		if (text == null || "".equals(text)) {
			showToast("温馨提醒：网络异常。");
		}else{
			boolean parsed = true;
			try {
				JSONObject jsonObject = new JSONObject(text);
				int result = jsonObject.getInt("result");
				// Codes 5 and 6 return before anything is stored, and the current dialog is left
				// as it is.
				if (result == 5) {
					showToast("校对未通过");
					return;
				}else if (result == 6) {
					showToast("会员卡余额不足");
					return;
				}
				updateDatabase(jsonObject);
				double hotel = jsonObject.getDouble("ishotelorder");
				writeHotelToShared(mOrderInfo.orderid, hotel);
			} catch (NullPointerException e) {
				e.printStackTrace();
				parsed = false;
			} catch (JSONException e) {
				e.printStackTrace();
				parsed = false;
			}
			if (parsed) {
				showToast("校对成功");
				// The card is always stored; the password only when it is non-empty.
				writeCardToShared(mOrderInfo.orderid,StringUtils.dealStringWithNull(card));
				if (pwd!= null && !"".equals(pwd)) {
					writePwdToShared(mOrderInfo.orderid, StringUtils.dealStringWithNull(pwd));
				}
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
			}else{
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
				mAlertDialog = getDialog("错误提示", "数据校对异常,请尝试还原,还原失败请联系平台!", 
						"还原", "取消", 	
						new OnClickListener(){
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_pop_dialog_style1_pos:
							// 确定
							mHandler.sendEmptyMessage(MSG_4);
							break;
						case R.id.btn_pop_dialog_style1_nega:
							// 取消
							mAlertDialog.cancel();
							mAlertDialog = null;
							break;
						}

					}
				},true);
			}
		}
	}
}
