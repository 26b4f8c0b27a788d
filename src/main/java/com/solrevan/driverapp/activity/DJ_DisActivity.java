/*
 * Runs a distance-billed trip screen whose two buttons' texts act as its state: the start button
 * shows start, end or continue, and the wait button shows start-wait, waiting or resume-wait.
 * Location fixes become segment distances and one-second timer ticks become driving or waiting
 * seconds; both are posted to UIHandler, which adds them up and redraws distance, price and the
 * clocks. Progress is kept in the mileage_resume SQLite row for the order. onResume reads that row
 * back to restore counters and button texts, and credits the time spent away. Start and end are
 * confirmed with the server through AsyncTasks, and ending hands the order to FillFeeActivity.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.help.MyDrivingHelp;
import com.solrevan.driverapp.model.TaskEndResult;
import com.solrevan.driverapp.model.TaskStartResult;
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.GpsLocationManager;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;
import com.solrevan.driverapp.util.WriteTxtToSDCard;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DJ_DisActivity extends DJActivity implements View.OnClickListener {
	private final String TAG = "DJ_DisActivity";
	/**
	 * Message codes for UIHandler: 1 is a driving tick, 2 carries a Double distance in metres, 3
	 * is a waiting tick, 4 carries a String[2] of restored button texts, and 5 carries a button's
	 * new text for recolouring.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_5 = 5;
	private UtilTools tools;
	// 定位
	private int LOCATION_ABLE = 1;
	private int LOCATION_UNABLE = -1;
	private int loactionState = LOCATION_UNABLE;

	public DJ_DisActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait entry point; the false flag makes onCreateWithLandscape build the top bar.
		onCreateWithLandscape(savedInstanceState, false);
	}

	/**
	 * init must run before addListener because addListener attaches to btnStart and btnWait;
	 * location updates start here, before any trip state exists, so early fixes only set
	 * loactionState.
	 */
	protected void onCreateWithLandscape(Bundle savedInstanceState, boolean isLandscape) {
		super.onCreate(savedInstanceState, isLandscape);
		getValueFromIntent();
		init();
		initLocation();
		addListener();
		tools = new UtilTools(this);

		if (!isLandscape) {
			initTopBar("里程计费", R.drawable.ic_back, R.drawable.ic_order_info, this);
		}
	}

	/**
	 * Converts metres per second to kilometres per hour, e.g. 50 m/s gives 50*3600/1000 = 180
	 * km/h.
	 */
	private double sec2Hour(double metresPerSec) {
		return (metresPerSec * 60 * 60) / 1000;
	}

	/**
	 * Creates the timer only while mTimer is null, so the calls from restore, start and first wait
	 * never stack a second one. The task runs on the Timer thread and therefore only posts
	 * messages to UIHandler.
	 */
	private void instanceTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// The wait button's text decides which clock runs: while it shows the waiting
					// label each tick counts as waiting time, otherwise as driving time.
					if (strWaiting.equals(btnWait.getText().toString())) {
						UIHandler.sendEmptyMessage(msg_3);
					} else {
						UIHandler.sendEmptyMessage(msg_1);
						if (getBooleanFromShared("sp_is_advance_setting_dis", false)) {
							// With the advance distance setting on, each driving tick also adds
							// the configured number of metres through the same msg_2 path as a
							// real fix.
							double dis = getIntFromShared("sp_int_advance_setting_dis", 0) * 1.0;
							Message msg = UIHandler.obtainMessage(msg_2, dis);
							UIHandler.sendMessage(msg);
						}
					}
				}
			};
			// 1秒后执行，每隔1秒钟执行一次
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	private void initLocation() {

		MyLog.e("debug -->>", "---DJ_DisActivity initLocation");
		// GpsLocationManager is used as a singleton that feeds fixes to locationListener below;
		// onDestroy stops it.
		GpsLocationManager.getInstance(this, locationListener).startLocation();
	}

	private void addListener() {
		btnStart.setOnClickListener(this);
		btnWait.setOnClickListener(this);
		btnStart.addTextChangedListener(new BtnStartTextWatcher());
		btnWait.addTextChangedListener(new BtnWaitTextWatcher());
	}

	/**
	 * Posts the new text as msg_5 after every change so the background colour follows the state
	 * however the text was set.
	 */
	class BtnStartTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnStart.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}

	class BtnWaitTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnWait.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}

	/**
	 * Dismisses any earlier start prompt first; the popup's buttons are routed to this activity's
	 * onClick through btn_pop_dialog_style1_pos and btn_pop_dialog_style1_nega.
	 */
	private void showStartDJDialog(String msg) {
		if (popStartDJ != null) {
			popStartDJ.dismiss();
			popStartDJ = null;
		}
		popStartDJ = tools.createPopDialog_style1("提示", msg, "确定", "取消", this, null, false);
		popStartDJ.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
	}

	/**
	 * Built on the main thread, so all view updates from the timer thread and the location
	 * listener land here.
	 */
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1, true));
				break;

			case msg_2:
				double itemDis = (Double) msg.obj;
				// The first sample after start or restore only records oldSec. Later samples
				// divide by the counted seconds since the last one: 50 m over 1 s is 180 km/h,
				// above 150, so the segment is logged to the order's text file and dropped by the
				// break. With 0 s between samples a non-zero distance gives infinite speed and is
				// also dropped.
				if (oldSec == -1) {
					oldSec = djUseTime;
				} else {
					int splitTime = djUseTime - oldSec;
					oldSec = djUseTime;
					MyLog.d(TAG, "当前每秒行驶 == " + (itemDis / splitTime) + "米, 时速:"
							+ sec2Hour(itemDis / splitTime));
					if (sec2Hour(itemDis / splitTime) > 150) {
						WriteTxtToSDCard.getInstance().writer(
								"时速超过150公里每小时, oldSec == " + oldSec + ", djUseTime == " + djUseTime + ", "
										+ "splitTime == " + splitTime, orderInfo.orderid + ".txt");
						break;
					}
				}
				// distance is kept in metres; strDis is the kilometre string that is shown and
				// passed to calDJAmount.
				distance += itemDis;
				String strDis = StaticTools.ScienToComn(distance / 1000);

				tvDistance.setText(strDis);
				// A non-zero yjamount is shown as a fixed price. Otherwise the price starts from
				// calDJAmount, or from 0 when useStartTime is 2, and Utils.getMileAddExtraPrice
				// then adjusts it with the distance in metres.
				if (orderInfo.yjamount == 0) {
					int price = 0;
					if (orderInfo.getuseStartTime() != 2) {
						if (orderInfo.getuseStartTime() == 1) {
							price = calDJAmount(orderInfo.startTime, strDis);
						} else {
							price = calDJAmount(orderInfo.startTime, strDis);
						}
					}
					price = Utils.getMileAddExtraPrice(distance, price);
					tvPrice.setText(String.valueOf(price));
				} else {
					tvPrice.setText(orderInfo.yjamount + "");
				}
				break;

			case msg_3:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec, statisticalTime(0, true));
				break;

			case msg_4: {
				// Restore path posted by onResume: it hides the back button, puts back both button
				// texts (which recolours them through msg_5), and redraws both clocks with add
				// false so no time is added.
				showToast("数据已恢复...");
				View backview = findViewById(R.id.btn_include_topbar_back);
				if (backview != null) {
					backview.setVisibility(View.GONE);
				}
				String[] strs = (String[]) msg.obj;
				if (strs != null && strs.length == 2) {
					btnStart.setText(strs[0]);
					btnWait.setText(strs[1]);
				}
				MyDrivingHelp.getInstance()
						.setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1, false));

				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec,
						statisticalTime(0, false));

				strDis = StaticTools.ScienToComn(distance / 1000);
				// When the restored start button still shows the start label the trip has not
				// begun, so distance and price show 0 whatever the row holds.
				if (btnStart.getText().toString().equals("开始代驾")) {
					tvDistance.setText("0");
				} else {
					tvDistance.setText(strDis);
				}
				if (orderInfo.yjamount == 0) {
					if (orderInfo.getuseStartTime() == 1) {
						if (btnStart.getText().toString().equals("开始代驾")) {
							tvPrice.setText("0");
						} else {
							tvPrice.setText(calDJAmount(orderInfo.startTime, strDis) + "");
						}
					} else if (orderInfo.getuseStartTime() == 2) {
						tvPrice.setText("0");
					} else {
						if (btnStart.getText().toString().equals("开始代驾")) {
							tvPrice.setText("0");
						} else {
							tvPrice.setText(calDJAmount(orderInfo.startTime, strDis) + "");
						}
					}
				} else {
					if (orderInfo.getuseStartTime() == 1) {
						tvPrice.setText(orderInfo.yjamount + "");
					} else if (orderInfo.getuseStartTime() == 2) {
						tvPrice.setText("0");
					} else {
						tvPrice.setText(orderInfo.yjamount + "");
					}
				}

				instanceTimer();

				// endTime here is the millisecond timestamp saved by the last database update. The
				// gap between it and now is credited as elapsed time. When useStartTime is 2 the
				// column holds the server end time instead, so no gap is added.
				if (orderInfo.getuseStartTime() != 2 && endTime != null && !endTime.equals("")) {
					// Example: a saved endTime of 1000000 and a current time of 1060000 give
					// split_time 60, and fillTime adds those 60 seconds to whichever clock the
					// restored wait button selects. A stored "0" adds nothing.
					long long_startTime = Long.parseLong(endTime);
					long long_endTime = new Date().getTime();
					if (long_endTime == 0) {
						long_endTime = System.currentTimeMillis();
					}
					int split_time = (int) ((long_endTime - long_startTime) / 1000);
					MyLog.d("endTime-splittime", String.valueOf(split_time));
					if (!endTime.equals("0")) {
						fillTime(split_time);
					} else {
						endTime.equals("0");
					}
				}
				break;
			}
			case msg_5:
				// Text that matches none of the six labels leaves both backgrounds unchanged.
				String text = msg.obj.toString();
				if (strDJStart.equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_blue);
				} else if (strDJEnd.equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_red);
				} else if (strDJGoon.equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_green);
				} else if (strWaitStart.equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_blue);
				} else if (strWaitGoon.equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_green);
				} else if (strWaiting.equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_yellow);
				}
				break;
			}
		}
	};
	/**
	 * timeType = 1 ： 用车计时 timeType = 0 ： 等待计时 add = true ： 进行中 add = false ：
	 * 暂停中
	 */
	private String statisticalTime(int timeType, boolean add) {
		// Each call adds count seconds, 1 by default or the advance seconds setting, to waitTime
		// or djUseTime, then returns the total formatted as hours, minutes and seconds. Example:
		// 3725 s gives 1 h 2 min 5 s; hours wrap at 24, so 90000 s shows 1 h.
		int _time = 0;
		int count = 1;
		if (getBooleanFromShared("sp_is_advance_setting_sec", false)) {
			count = getIntFromShared("sp_int_advance_setting_sec", 0);
		}
		MyLog.d("***:timeType:" + timeType + ";count:" + count + ";add:" + add + ";waitTime:" + waitTime + ";djUseTime:"
				+ djUseTime);
		switch (timeType) {
		case 0:
			waitTime += add ? count : 0;
			_time = waitTime;
			break;
		case 1:
			djUseTime += add ? count : 0;
			_time = djUseTime;
			break;
		}
		// Saves when the total is a multiple of saveToLocalDatabasePerTime, including a total of
		// 0. With count 7 and a period of 10 the first save is at 70 s, and restore redraws with
		// add false also trigger it.
		if (_time % saveToLocalDatabasePerTime == 0) {
			updateDatabase(false);
		}

		int hor = (_time / 3600) % 24;
		int min = (_time / 60) % 60;

		int secd = _time % 60;
		return hor + "小时" + min + "分钟" + secd + "秒";
	}

	/**
	 * Credits time spent away to the clock that was running, based on the wait button's text; a
	 * gap of 0 changes nothing.
	 */
	private void fillTime(int splitTime) {
		if (splitTime == 0) {

		} else {
			if (strWaiting.equals(btnWait.getText().toString())) {
				waitTime += splitTime;
			} else {
				djUseTime += splitTime;
			}
		}
	}

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("debug -->>", "Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数...");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("debug -->>", "Provider被enable时触发此函数，比如GPS被打开...");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d("debug -->>", "Provider被disable时触发此函数，比如GPS被关闭...");
		}

		@Override
		public void onLocationChanged(Location location) {
			// Reads both button texts first because the trip state decides how the fix is used.
			String text_wait = btnWait.getText().toString();
			String text_start = btnStart.getText().toString();
			if (location == null && strDJStart.equals(text_start)) {// 如果未开启代驾则认为不定位
				loactionState = LOCATION_UNABLE;
			} else if (location != null) {
				// Fixes rejected by Utils.isValidLocation are only logged; they neither update the
				// stored location nor count distance.
				if (!Utils.isValidLocation(location)) {
					String msg = "经判断,定位信息不在中国境内 lon == " + location.getLongitude() + ", lat == "
							+ location.getLatitude();
					MyLog.e(TAG, msg);
				} else {
					MyApplication app = MyApplication.getInstance();
					app.setLocation(location);
					app.setLocationLastTimeMillis(System.currentTimeMillis());
					loactionState = LOCATION_ABLE;
					// Before the trip starts, the previous point is cleared so the first driving
					// segment is measured from a fresh fix.
					if (strDJStart.equals(text_start))// 如果未开启代驾则认为不定位
					{
						lon2 = 0;
						lat2 = 0;
					} else if (strWaiting.equals(text_wait)) {
						// While waiting, both points follow the car, so no distance accrues and
						// the next driving segment starts at the waiting spot.
						lat1 = lat2 = location.getLatitude();
						lon1 = lon2 = location.getLongitude();
					} else {
						// The last point, lat1/lon1, becomes the segment start. If it is zero (no
						// prior fix and none restored), the current fix is used, so the first
						// segment is 0 m. After a restore, lat1/lon1 come from the saved row.
						lon2 = lon1;
						lat2 = lat1;
						if (lon2 == 0 && lat2 == 0) {
							lat2 = location.getLatitude();
							lon2 = location.getLongitude();
						}
						lat1 = location.getLatitude();
						lon1 = location.getLongitude();
						double itemDis = MyDrivingHelp.GetShortDistance(lon1, lat1, lon2, lat2);
						// Adds 1.5 m for each whole 50 m in the segment, e.g. 120 m has two whole
						// 50 m blocks, giving 120 + 3 = 123 m.
						itemDis += ((int) (itemDis / 50)) * 1.5;
						Message msg = UIHandler.obtainMessage(msg_2, itemDis);
						UIHandler.sendMessage(msg);
					}
				}
			} else {
				MyLog.d(TAG, "没有收到GPS数据 ...");
			}

		}
	};

	@Override
	protected void onDestroy() {
		// 释放WAKE_LOCK
		mWakeLock.release();
		// Stops the shared location manager along with this screen.
		GpsLocationManager.getInstanceAndToStop(this);
		// 计时随界面结束, 重建的界面从 mileage_resume 恢复
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While the back button is hidden (after starting or waiting) the back key is ignored;
		// when it is visible the screen finishes. With no back button the default handling runs.
		if (btnBack != null) {
			if (btnBack.getVisibility() != View.VISIBLE) {
				return;
			} else {
				finish();
			}
		}
		super.onBackPressed();
	}

	private void myButtonOnClick(Button button) {
		String text_start = btnStart.getText().toString();
		String text_wait = btnWait.getText().toString();
		if (button.equals(btnStart)) {
			// Pressing start while it shows the end label means the trip is running, so it asks to
			// end it.
			if (strDJEnd.equals(text_start)) {
				showEndDialog();
			} else {
				// Any other start action requires GPS; otherwise the system location settings are
				// opened and nothing changes.
				if (!isGPSEnable()) {
					showToast("请先开启GPS");
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				} else {
					if (strDJStart.equals(text_start)) {
						if (loactionState == LOCATION_ABLE) {
							showStartDJDialog("确定开始代驾?");
						} else {
							showStartDJDialog("GPS未锁定，继续代驾可能会造成里程计算误差，确定开始代驾?");
						}
					} else if (strDJGoon.equals(text_start)) {
						btnStart.setText(strDJEnd);
						if (text_wait.equals(strWaiting)) {
							btnWait.setText(strWaitGoon);
						}
						if (MyDrivingHelp.getInstance().isDataExist(this, orderInfo.orderid)) {
							updateDatabase(false);
						}
					}
				}
			}
		} else if (button.equals(btnWait)) {
			if (strWaitStart.equals(text_wait)) {
				// Both counters at zero mark the first wait of the order, which is reported to the
				// server; later waits are local only.
				if (orderInfo != null && orderInfo.waitTimeInMillis == 0 && orderInfo.djTimeInMissis == 0) {
					String cmdstr = CreateJsonCmd.createFirstWaitCmd(MyApplication.getInstance().getBdLocation(),
							orderInfo.orderid, getDriverBh(), getApplicationVersion());
					new FirstWaitTask(tools.getHttpUrl(), cmdstr).execute(cmdstr);
				}
				instanceTimer();
				btnWait.setText(strWaiting);
				// While waiting, the start button shows continue, so pressing it resumes driving.
				if (text_start.equals(strDJEnd)) {
					btnStart.setText(strDJGoon);
				}

			} else if (strWaiting.equals(text_wait)) {// further wait
			} else if (strWaitGoon.equals(text_wait)) {// goon wait
				btnWait.setText(strWaiting);
				if (text_start.equals(strDJEnd)) {
					btnStart.setText(strDJGoon);
				}
				if (MyDrivingHelp.getInstance().isDataExist(this, orderInfo.orderid)) {
					updateDatabase(false);
				}
			}
		}
	}

	private void showEndDialog() {
		// The positive button plays the end sound and stops the clocks. With useStartTime 2 the
		// end must be confirmed by the server through EndTask; any other value goes straight to
		// the fee screen. Either button dismisses the popup.
		popEndDJ = tools.createPopDialog_style1("提示", "结束代驾?", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_pop_dialog_style1_pos:
					MyDrivingHelp.getInstance().playMedia(DJ_DisActivity.this, R.raw.djjsmusic);
					mTimer.cancel();
					mTimerTask.cancel();
					if (orderInfo.getuseStartTime() == 2) {
						String cmdstr = CreateJsonCmd.createCmd("RWJS", tools.getDriverBh(),
								new String[]{orderInfo.orderid}, getApplicationVersion());
						new EndTask().execute(cmdstr);
					} else if (orderInfo.getuseStartTime() == 1) {
						gotoFillFee();
					} else {
						gotoFillFee();
					}
					break;
				}

				popEndDJ.dismiss();
				popEndDJ = null;
			}
		}, null, true);
		popEndDJ.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
	}

	private void showOrderCancleDialog() {
		// Cannot be dismissed without confirming. Confirming clears the shared order list and
		// broadcasts ORDER_LIST so the main screen refreshes, then closes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("代驾开始失败，订单已被取消！");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// 订单取消时，在主界面刷新掉订单
				MyReceiver.orderList = null;
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ORDER_LIST");
				sendBroadcast(intent);
				finish();
			}
		});
		builder.show();
	}

	private void gotoFillFee() {
		MyLog.e("debug -->>", "---DJ_DisActivity gotoFillFee");
		// Restarts the location manager with a parameter of 20000 before leaving.
		GpsLocationManager.getInstance(this, null).startLocation(20000);// 开始定位
		// 写orderInfo
		orderInfo.distacne = Double.parseDouble(tvDistance.getText().toString());
		if (orderInfo.getuseStartTime() == 2) {
			orderInfo.djPrice = calDJAmount(orderInfo.endTime, tvDistance.getText().toString());
		} else if (orderInfo.getuseStartTime() == 1) {
			orderInfo.djPrice = Double.parseDouble(tvPrice.getText().toString());
		} else {
			orderInfo.djPrice = Double.parseDouble(tvPrice.getText().toString());
		}
		orderInfo.djTimeInMissis = djUseTime;
		orderInfo.waitTimeInMillis = waitTime;
		// Marks the row finished (order_state 2) before FillFeeActivity receives the updated
		// orderInfo.
		updateDatabase(true);
		Intent intent = new Intent(this, FillFeeActivity.class);
		intent.putExtra("OrderInfo", orderInfo);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores only when a saved row exists and no timer is running, so a screen that kept its
		// timer while in the background is not reset.
		boolean needResume = MyDrivingHelp.getInstance().isDataExist(DJ_DisActivity.this, orderInfo.orderid);
		MyLog.d(TAG, "onResume in ...  恢复 == " + (needResume ? "需要" : "不需要"));
		if (needResume) {
			if (mTimer == null) {
				MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(DJ_DisActivity.this);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				// Cursor indexes below follow this column order, so a change here must be matched
				// below.
				String query1 = "select mileage,driver_time,wait_time,last_lat" + ",last_lon,end_time,start_time,text_start,text_wait from mileage_resume"
						+ " where order_id = ?;";
				Cursor cursor = database.rawQuery(query1, new String[]{String.valueOf(orderInfo.orderid)});
				try {
					if (cursor.moveToFirst()) {
						try {
							// A failed mileage read falls back to 0 without abandoning the rest of
							// the restore.
							distance = cursor.getDouble(0);
						} catch (Exception e) {
							e.printStackTrace();
							distance = 0;
						}

						djUseTime = cursor.getInt(1);
						waitTime = cursor.getInt(2);
						lat1 = cursor.getDouble(3);
						lon1 = cursor.getDouble(4);

						endTime = cursor.getString(5);
						MyLog.d("endTime-select", String.valueOf(endTime));
						orderInfo.startTime = cursor.getString(6);
						// startText, waitText
						String[] strs = {cursor.getString(7), cursor.getString(8)};
						MyLog.d("***数据恢复***-get orderInfo.startTime:" + orderInfo.startTime + ";distance:"
								+ distance + ";djUseTime:" + djUseTime + ";waitTime:"
								+ waitTime + ";startText:" + strs[0] + ";waitText:" + strs[1]);
						// The UI restore runs through msg_4, which the handler processes after
						// onResume returns.
						Message msg = UIHandler.obtainMessage();
						msg.obj = strs;
						msg.what = msg_4;
						UIHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Utils.closeDataBase(dbHelper, database, cursor);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_dj_wait:
			// Waiting hides the back button before the state change so back is ignored from then
			// on.
			if (btnBack != null) {
				btnBack.setVisibility(View.GONE);
			}
			myButtonOnClick(btnWait);
			break;
		case R.id.btn_activity_dj_start:
			// Clears the stored guest location before the start button is handled.
			writeObjectToShared("sp_guest_loc", "null");
			myButtonOnClick(btnStart);
			break;

		case R.id.btn_include_topbar_back:
			finish();
			break;

		case R.id.btn_include_topbar_navi_1:
			if (popInfo == null) {
				popInfo = MyDrivingHelp.getInstance().showPopInfo(this, "订单信息", orderInfo, this, null, true);
			}
			popInfo.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
			break;

		// Confirmation from the start popup sends the RWKS start command; StartTask handles the
		// reply.
		case R.id.btn_pop_dialog_style1_pos:
			if (popStartDJ != null) {
				popStartDJ.dismiss();
				popStartDJ = null;
			}
			String cmdstr = CreateJsonCmd.createCmd("RWKS", getDriverBh(), new String[]{orderInfo.orderid},
					getApplicationVersion());
			new StartTask().execute(cmdstr);
			break;
		case R.id.btn_pop_dialog_style1_nega:
			if (popStartDJ != null) {
				popStartDJ.dismiss();
				popStartDJ = null;
			}
			break;
		case R.id.tv_pop_dialog_style3_docall:
			takePhone(orderInfo.tel);
			break;
		case R.id.tv_pop_dialog_style3_chdrive:
			takePhone(MyConstants.service_phone);
			break;

		}
	}

	/**
	 * Creates the resume row for a non-empty order id, storing baseFee, the start time and both
	 * current button texts. It returns true when the row is inserted or already exists, and false
	 * when the order id is missing or the insert throws.
	 */
	public boolean insertMemory(int baseFee) {
		boolean insertstatue = false;

		// An existing row is left unchanged, so repeated starts or waits do not reset saved
		// progress.
		if (orderInfo != null && orderInfo.orderid != null && orderInfo.orderid.length() >= 1) {
			boolean isExist = MyDrivingHelp.getInstance().isDataExist(DJ_DisActivity.this, orderInfo.orderid);

			if (!isExist) {// 尚无记录时插入
				MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(DJ_DisActivity.this);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				try {
					MyLog.d("debug -->>", "---1Aget orderInfo.startTime:" + orderInfo.startTime + ";distance:" + 0);
					String insert_1 = "insert into mileage_resume values(?, 0, ?, 0, 0, 0, 0, ?, '0', ?, ?, ?, 1);";
					database.execSQL(insert_1, new Object[]{orderInfo.orderid, baseFee,
							String.valueOf(orderInfo.startTime), btnStart.getText().toString(),
							btnWait.getText().toString(), baseFee});
					insertstatue = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Utils.closeDataBase(dbHelper, database, null);
				}
			} else {
				insertstatue = true;
			}
		}
		return insertstatue;
	}

	/**
	 * Overwrites the order's row with the counters, last point, button texts, fee and state. If no
	 * row exists the update changes nothing, and any exception is logged and swallowed.
	 */
	private void updateDatabase(boolean isFinish) {
		MyLog.d("distance=" + distance + ";driver_time:" + djUseTime + ";wait_time:" + waitTime + ";last_lat:" + lat1
				+ ";last_lon:" + lon1 + ";text_start:" + btnStart.getText().toString() + ";text_wait:"
				+ btnWait.getText().toString() + ";fee_dj:" + tvPrice.getText().toString() + ";isFinish:" + isFinish);

		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(DJ_DisActivity.this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("mileage", distance);
			values.put("driver_time", djUseTime);
			values.put("wait_time", waitTime);
			values.put("last_lat", lat1);
			values.put("last_lon", lon1);

			Long time = new Date().getTime();
			if (time == 0) {
				time = System.currentTimeMillis();
			}

			// With useStartTime 2 end_time holds the server end time; otherwise it holds the
			// current epoch milliseconds, which the restore path uses to credit time spent away.
			if (orderInfo.getuseStartTime() == 2) {
				values.put("end_time", orderInfo.endTime + "");
			} else if (orderInfo.getuseStartTime() == 1) {
				values.put("end_time", time);
				MyLog.d("endTime-update", String.valueOf(time));
			} else {
				values.put("end_time", time);
			}

			values.put("text_start", btnStart.getText().toString());
			values.put("text_wait", btnWait.getText().toString());
			// The saved fee is recomputed from the server end time for useStartTime 2; otherwise
			// it is copied from the displayed price.
			if (orderInfo.getuseStartTime() == 2) {
				values.put("fee_dj",
						calDJAmount(orderInfo.endTime, StaticTools.ScienToComn(distance / 1000)));
			} else if (orderInfo.getuseStartTime() == 1) {
				values.put("fee_dj", tvPrice.getText().toString());
			} else {
				values.put("fee_dj", tvPrice.getText().toString());
			}
			if (isFinish) {
				values.put("order_state", 2);
			} else {
				values.put("order_state", 1);
			}

			database.update("mileage_resume", values, "order_id = ?",
					new String[]{String.valueOf(orderInfo.orderid)});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(dbHelper, database, null);
		}
	}

	/**
	 * Supplies the digit views for the clock text switchers, sized in pixels from R.dimen.text_4
	 * and starting at "00".
	 */
	class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			TextView tv = new TextView(DJ_DisActivity.this);
			int textSize = getResources().getDimensionPixelSize(R.dimen.text_4);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(getResources().getColor(R.color.m_white));
			tv.setText("00");
			return tv;
		}
	}

	/**
	 * Sends the first-wait command. The string given to execute is ignored and the constructor's
	 * cmdStr is posted instead.
	 */
	class FirstWaitTask extends AsyncTask<String, Integer, Boolean> {
		String urlHttp;
		String cmdStr;
		ProgressDialog proDialog;

		public FirstWaitTask(String urlHttp, String cmdStr) {
			super();
			this.urlHttp = urlHttp;
			this.cmdStr = cmdStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network only a toast is shown; the request still runs and its failure is
			// reported afterwards.
			if (!StaticTools.isNetWorkAvailable(DJ_DisActivity.this)) {
				showToast("网络未连接");
			} else {
				proDialog = new ProgressDialog(DJ_DisActivity.this);
				proDialog.setMessage("正在发送请求...");
				proDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String strJson = CustomerHttpClient.post(urlHttp, cmdStr);
				if (strJson != null && !"".equals(strJson)) {
					JSONObject jsonObj = new JSONObject(strJson);
					// Returns true for result "0" and false for any other result; null means an
					// empty reply or an exception.
					if (jsonObj.getString("result").equals("0")) {
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (proDialog != null) {
				proDialog.dismiss();
			}
			if (result != null && result) {
				showToast("开始等待命令已上发服务器");
				// On success the row is updated if it exists, otherwise created with a base fee of
				// 0.
				if (MyDrivingHelp.getInstance().isDataExist(DJ_DisActivity.this, orderInfo.orderid)) {
					updateDatabase(false);
				} else {
					insertMemory(0);
				}
			} else {
				showToast("开始等待命令上发失败");
			}
		}
	}

	public interface StartCallBack {
		public void startResult(boolean suc, String strWait);
	}

	/**
	 * Sends the end command. Result "1" means the order was cancelled, "2" means it was already
	 * ended, and "0" takes the server end time and goes on to the fee screen; any other code does
	 * nothing.
	 */
	class EndTask extends AsyncTask<String, Integer, TaskEndResult> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(DJ_DisActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected TaskEndResult doInBackground(String... params) {
			TaskEndResult result = null;
			try {
				String urlHttp = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, params[0]);
				if (strJson != null && !"".equals(strJson)) {
					Type listType = new TypeToken<TaskEndResult>() {
					}.getType();
					Gson gson = new Gson();
					printUrl(urlHttp, params[0]);
					result = gson.fromJson(strJson, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(TaskEndResult result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("结束代驾失败，请检查网络，并重新提交！");
			} else {
				if (result.getResult().equals("1")) {
					showOrderCancleDialog();
				} else if (result.getResult().equals("2")) {
					showToast("司机已经结束代驾!");
				} else if (result.getResult().equals("0")) {
					orderInfo.endTime = result.getEndtime();
					// "--:--" is the reply's marker for an end time the server could not parse, so
					// the trip is not closed.
					if ("--:--".equals(orderInfo.endTime)) {
						showToast("服务器时间解析错误");
					} else {
						updateDatabase(true);
						gotoFillFee();
					}
				}
			}
		}
	}

	/**
	 * Sends the start command. Result "1" shows the cancellation dialog; every other non-null
	 * result is treated as a successful start.
	 */
	class StartTask extends AsyncTask<String, Integer, TaskStartResult> implements StartCallBack {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(DJ_DisActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected TaskStartResult doInBackground(String... params) {
			try {
				String urlHttp = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, params[0]);
				if (strJson != null && !"".equals(strJson)) {
					Type listType = new TypeToken<TaskStartResult>() {
					}.getType();
					Gson gson = new Gson();
					return gson.fromJson(strJson, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(TaskStartResult result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("代驾开始失败，请检查网络，并重新提交！");
			} else if (result.getResult().equals("1")) {
				showOrderCancleDialog();
			} else {
				orderInfo.startTime = result.getStarttime();
				MyLog.d("debug -->>", "---1Aget orderInfo.startTime:" + orderInfo.startTime + ";getStarttime:" + result
						.getStarttime());
				if ("--:--".equals(orderInfo.startTime)) {
					showToast("服务器时间解析错误");
				} else {
					// The base fee is the price at 0.0 km from the server start time; with
					// useStartTime 2 the price starts at 0 instead.
					int baseFee = DJ_DisActivity.this.calDJAmount(orderInfo.startTime, "0.0");
					boolean statues = false;
					if (orderInfo.getuseStartTime() == 2) {
						tvPrice.setText("0");
						statues = insertMemory(0);
					} else if (orderInfo.getuseStartTime() == 1) {
						tvPrice.setText(baseFee + "");
						statues = insertMemory(baseFee);
					} else {
						tvPrice.setText(baseFee + "");
						statues = insertMemory(baseFee);
					}
					// Button texts switch to the running state before updateDatabase, so the saved
					// row records them, while the new row stored by insertMemory held the
					// pre-start texts.
					this.startResult(true, btnWait.getText().toString());
					if (statues) {
						updateDatabase(false);
					}
					instanceTimer();
					MyDrivingHelp.getInstance().playMedia(DJ_DisActivity.this, R.raw.djksmusic);

					if (btnBack != null) {
						btnBack.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public void startResult(boolean suc, String strWait) {
			// Only a successful start flips the start button to the end label, and a waiting wait
			// button to resume-wait.
			if (suc) {
				btnStart.setText(strDJEnd);
				if (strWait.equals(strWaiting)) {
					btnWait.setText(strWaitGoon);
				}
			}

		}

	}
}
