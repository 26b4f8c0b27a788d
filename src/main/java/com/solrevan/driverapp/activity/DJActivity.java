/*
 * Base screen for a trip meter. It chooses a landscape or portrait layout, keeps the screen on,
 * holds a partial wake lock, and binds the price, distance and fee views plus six
 * hour/minute/second switchers for driving time and waiting time. getValueFromIntent must run
 * before init, because init reads the order's yjamount to fill the opening price. The distance,
 * time and timer fields start at zero or empty and are left for subclasses to drive.
 */
package com.solrevan.driverapp.activity;

import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.help.DJHelp;
import com.solrevan.driverapp.model.OrderInfo;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class DJActivity extends BaseActivity{
	
	protected double						lat1		= 0.0;
	protected double						lon1		= 0.0;
	protected double						lat2		= 0.0;
	protected double						lon2		= 0.0;
	protected double						distance	= 0.0;			// 里程
	protected int							oldSec		= -1;

	protected boolean						isLandscape	= true;
	protected int							waitTime	= 0;				// 等待时间 秒
	protected int							djUseTime	= 0;			// 代驾时间 秒

	protected TextSwitcher					tsUseHour;
	protected TextSwitcher					tsUseMin;
	protected TextSwitcher					tsUseSec;

	protected TextSwitcher					tsWaitHour;
	protected TextSwitcher					tsWaitMin;
	protected TextSwitcher					tsWaitSec;

	protected TextView						tvDistance;
	protected TextView						tvPrice;
	protected TextView						tvCurrentFee;
	protected Button						btnWait;
	protected Button						btnStart;
	protected Button						btnBack;

	protected PopupWindow					popStartDJ;	// 开始代驾弹窗
	protected PopupWindow					popEndDJ;	// 结束代驾弹窗
	protected PopupWindow					popInfo;

	protected String						strDJStart	= "开始代驾";
	protected String						strDJEnd	= "结束代驾";
	protected String						strDJGoon	= "继续代驾";

	protected String						strWaitStart	= "开始等待";
	protected String						strWaitGoon		= "继续等待";
	protected String						strWaiting		= "等待中...";

	protected String                         endTime;
	protected OrderInfo 					orderInfo;
	
	// 电源管理  
	protected PowerManager.WakeLock  		mWakeLock;
	protected Timer							mTimer;
	protected TimerTask						mTimerTask;
	
	protected DJHelp help;
	protected int saveToLocalDatabasePerTime = 5;

	/**
	 * 让灯保持常亮
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The framework entry point always picks the portrait layout; a subclass needs landscape
		// by calling the two-argument overload itself.
		onCreate(savedInstanceState, false);
	}
	
	protected void onCreate(Bundle savedInstanceState, boolean isLandscape) {
		
		// Stored before the layout is set, because MyViewFactory reads it later to choose the text
		// colour.
		this.isLandscape = isLandscape;
		
		super.onCreate(savedInstanceState);
		
		if (isLandscape) {
			// Both layouts must contain every id that init looks up, or the matching field comes
			// back null.
			setContentView(R.layout.other_shdj_driving_landscape);
		} else {
			setContentView(R.layout.activity_dj);
		}
		
		// FLAG_KEEP_SCREEN_ON only works while this window is showing. The partial wake lock also
		// keeps the CPU running if the screen does go off.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST" );
		// Acquired with no timeout, so it stays held until release is called.
		mWakeLock.acquire();
	}

	/**
	 * Must run after setContentView and after getValueFromIntent. A null orderInfo makes the
	 * yjamount check throw.
	 */
	public void init() {
		tvPrice = (TextView) findViewById(R.id.tv_activity_dj_price);
		tvDistance = (TextView) findViewById(R.id.tv_activity_dj_distance);
		tvCurrentFee = (TextView) findViewById(R.id.tv_activity_dj_current_fee);
		btnWait = (Button) findViewById(R.id.btn_activity_dj_wait);
		btnStart = (Button) findViewById(R.id.btn_activity_dj_start);
		btnBack = (Button) findViewById(R.id.btn_include_topbar_back);
		tsWaitHour = (TextSwitcher) findViewById(R.id.ts_activity_dj_wait_hour);
		tsUseHour = (TextSwitcher) findViewById(R.id.ts_activity_dj_used_hour);
		tsWaitMin = (TextSwitcher) findViewById(R.id.ts_activity_dj_wait_min);
		tsUseMin = (TextSwitcher) findViewById(R.id.ts_activity_dj_used_min);
		tsWaitSec = (TextSwitcher) findViewById(R.id.ts_activity_dj_wait_sec);
		tsUseSec = (TextSwitcher) findViewById(R.id.ts_activity_dj_used_sec);

		// Each switcher gets its own factory. A TextSwitcher asks its factory for the two
		// TextViews it alternates between, so every digit pair starts as "00" in the same style.
		tsUseMin.setFactory(new MyViewFactory());
		tsWaitMin.setFactory(new MyViewFactory());
		tsUseHour.setFactory(new MyViewFactory());
		tsWaitHour.setFactory(new MyViewFactory());
		tsUseSec.setFactory(new MyViewFactory());
		tsWaitSec.setFactory(new MyViewFactory());
		
		tvPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Once the price reaches four characters, e.g. "1000", the text is set to the text_9
				// size, given in pixels; it is never changed back after getting shorter.
				if (tvPrice.getText().length() >= 4) {
					tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_9));
				}
			}
		});

		
		// A nonzero amount is shown as is, for example 35 gives "35", and the current-fee label is
		// shown. Zero shows "0" and removes the label from the layout with GONE.
		if (orderInfo.yjamount != 0) {
			tvPrice.setText(orderInfo.yjamount + "");
			tvCurrentFee.setVisibility(View.VISIBLE);
		} else {
			tvPrice.setText("0");
			tvCurrentFee.setVisibility(View.GONE);
		}
		tvDistance.setText("0");
	}
	
	public void getValueFromIntent() {
		// The extra is read under the key "OrderInfo". If it is missing, the result is null and
		// the cast passes the null on to init.
		Serializable serializable = getIntent().getSerializableExtra("OrderInfo");
		orderInfo = (OrderInfo) serializable;
	}
	
	class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			TextView tv = new TextView(DJActivity.this);
			int textSize = getResources().getDimensionPixelSize(R.dimen.text_4);
			// The dimension is already in pixels, so it is passed with the pixel unit.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Black digits for the landscape layout and white for portrait, set to contrast with
			// each layout's background.
			if (isLandscape) {
				tv.setTextColor(getResources().getColor(R.color.m_black));
			} else {
				tv.setTextColor(getResources().getColor(R.color.m_white));
			}
			tv.setText("00");
			return tv;
		}
	}
	
	/**
	 * Callback for an asynchronous start attempt, carrying a success flag and a message for the
	 * user.
	 */
	public interface StartCallBack
	{
		void startResult(boolean success, String message);
	}
}
