/*
 * Runs a time-billed driving order screen: two buttons whose labels act as the order state, a
 * one-second timer that counts either driving or waiting seconds, and a price view refreshed from
 * those counts. Each tick fires on the timer thread and posts to UIHandler. UIHandler increments
 * the active counter, redraws the hour, minute and second switchers and periodically saves
 * progress to the order's mileage_resume row. Start and end go through confirmation pop-ups and
 * then server calls in AsyncTasks. A successful start inserts the local row, and a confirmed end
 * hands the order to FillFee2Activity. onResume reloads a saved row and replays it through
 * UIHandler, so an interrupted order continues and the time spent away is added.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 计时代驾
 */
public class DJ_TimeActivity extends DJActivity implements View.OnClickListener {
	static final String TAG = "DJ_TimeActivity";
	private UtilTools tools;

	/**
	 * Message codes for UIHandler: 1 is a driving tick, 3 a waiting tick, 4 a restore from the
	 * saved row, and 5 a recolor after a button label changes.
	 */
	final int msg_1 = 1;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_5 = 5;

	private int baseFee = 0;
	private int djFee = 0;

	/**
	 * Created as an activity field, so it is bound to the main thread's looper; timer ticks and
	 * text watchers post here so that all view changes run on the UI thread.
	 */
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// One driving second: statisticalTime(1, true) adds it to djUseTime and returns the
			// text for the three switchers.
			case msg_1:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour,
						tsUseMin, tsUseSec,
						statisticalTime(1, true));
				break;

			case msg_3:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour,
						tsWaitMin, tsWaitSec,
						statisticalTime(0, true));
				break;

			// Restores a saved order; obj holds the start and wait labels that onResume read from
			// the row.
			case msg_4:
				showToast("数据已恢复...");
				findViewById(R.id.btn_include_topbar_back).setVisibility(
						View.GONE);// 不可后退
				String[] strs = (String[]) msg.obj;
				if (strs != null && strs.length == 2) {
					btnStart.setText(strs[0]);
					btnWait.setText(strs[1]);
				}
				// add is false here, so the counters loaded from the database are shown without
				// being incremented.
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour,
						tsUseMin, tsUseSec,
						statisticalTime(1, false));
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour,
						tsWaitMin, tsWaitSec,
						statisticalTime(0, false));

				if (orderInfo.yjamount == 0) {
					// Driving time is rounded up to whole minutes, e.g. 61 s gives 2 and 120 s
					// also gives 2; the price stays 0 in mode 2 or while the start button still
					// shows the start label.
					int minute = djUseTime / 60 + (djUseTime % 60 == 0 ? 0 : 1);
					if (orderInfo.getuseStartTime() == 2)
						tvPrice.setText("0");
					else if (orderInfo.getuseStartTime() == 1) {
						if (btnStart.getText().toString().equals("开始代驾"))
							tvPrice.setText("0");
						else
							tvPrice.setText(""
									+ calDJAmount2(orderInfo.startTime, minute));
					} else {
						if (btnStart.getText().toString().equals("开始代驾"))
							tvPrice.setText("0");
						else
							tvPrice.setText(""
									+ calDJAmount2(orderInfo.startTime, minute));
					}
				} else {

					// A non-zero yjamount is shown as the price unchanged, except in mode 2, where
					// 0 is shown.
					if (orderInfo.getuseStartTime() == 2)
						tvPrice.setText("0");
					else if (orderInfo.getuseStartTime() == 1) {
						tvPrice.setText(orderInfo.yjamount + "");
					} else {
						tvPrice.setText(orderInfo.yjamount + "");
					}
				}

				// Restarts the one-second ticks; instanceTimer does nothing if a timer already
				// exists.
				instanceTimer();

				// When getuseStartTime() is 2, end_time holds the server end time, not a save time,
				// so no gap is added.
				if (orderInfo.getuseStartTime() == 2 || endTime == null || endTime.equals(""))
					return;
				// end_time holds the millisecond timestamp of the last save, so the gap to now in
				// whole seconds is credited to the active counter, e.g. saved 100000 and now
				// 160500 gives 60 s.
				long long_startTime = Long.parseLong(endTime);
				long long_endTime = new Date().getTime();
				if (long_endTime == 0)
					long_endTime = System.currentTimeMillis();

				int split_time = (int) ((long_endTime - long_startTime) / 1000);
				// A stored end_time of "0" is the value insertMemory writes before any update, so
				// no gap is credited in that case.
				if (!endTime.equals("0"))
					fillTime(split_time);
				else {
					if (endTime.equals("0")) {
						return;
					}
				}
				break;

			case msg_5:
				// obj is the button's new label; the matching label picks the background colour,
				// and an unknown label leaves both buttons unchanged.
				String text = msg.obj.toString();
				if (strDJStart.equals(text))
					btnStart.setBackgroundResource(R.drawable.selector_btn_blue);
				else if (strDJEnd.equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_red);
				} else if (strDJGoon.equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_green);
				} else if (strWaitStart.equals(text))
					btnWait.setBackgroundResource(R.drawable.selector_btn_blue);
				else if (strWaitGoon.equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_green);
				} else if (strWaiting.equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_yellow);
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tools = new UtilTools(DJ_TimeActivity.this);
		initTopBar("时间计费", R.drawable.ic_back, R.drawable.ic_order_info, this);
		getValueFromIntent();
		init();
		addListener();
	}

	/**
	 * Credits seconds spent away from the screen to waiting time when the wait button shows the
	 * waiting label, otherwise to driving time; zero does nothing.
	 */
	private void fillTime(int splitTime) {
		if (splitTime == 0)
			return;
		if (strWaiting.equals(btnWait.getText().toString()))// 判断是不是在外等待
			waitTime += splitTime;
		else
			djUseTime += splitTime;
	}

	/**
	 * Creates the timer only once per activity; it first fires after one second and then every
	 * second, and each run picks the tick type from the wait button's label at that moment.
	 */
	private void instanceTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (strWaiting
							.equals(DJ_TimeActivity.this.btnWait.getText()
									.toString()))
						DJ_TimeActivity.this.UIHandler.sendEmptyMessage(msg_3);
					else
						DJ_TimeActivity.this.UIHandler.sendEmptyMessage(msg_1);
				}
			};
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	/**
	 * The text watchers make every label change, from any code path, trigger a recolor through
	 * msg_5.
	 */
	private void addListener() {
		btnStart.setOnClickListener(this);
		btnWait.setOnClickListener(this);
		btnStart.addTextChangedListener(new BtnStartTextWatcher());
		btnWait.addTextChangedListener(new BtnWaitTextWatcher());
	}

	/**
	 * Only afterTextChanged does work: it posts the start button's new label as msg_5.
	 */
	class BtnStartTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnStart.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}

	/**
	 * Same as BtnStartTextWatcher, but it posts the wait button's label.
	 */
	class BtnWaitTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnWait.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}

	/**
	 * 计时累加并返回显示文字；timeType 1 为代驾时间，0 为等待时间
	 */
	private String statisticalTime(int timeType, boolean add) {
		int _time = 0;
		switch (timeType) {
		case 1:
			djUseTime += add ? 1 : 0;
			_time = djUseTime;
			break;

		case 0:
			waitTime += add ? 1 : 0;
			_time = waitTime;
			break;
		}

		// Saves the row each time the shown counter reaches a multiple of
		// saveToLocalDatabasePerTime; a counter of 0 also matches, so restoring a fresh row writes
		// it once.
		if (_time % saveToLocalDatabasePerTime == 0) {
			updateDatabase(false);
		}

		// Splits seconds into display parts, e.g. 3725 gives 1 hour, 2 minutes and 5 seconds;
		// hours are taken modulo 24.
		int h = _time / 3600 % 24;
		int m = _time / 60 % 60;
		int s = _time % 60;
		// djFee is recalculated only on driving ticks, so the last driving price stays shown while
		// waiting.
		if (timeType == 1) {
			int minute = djUseTime / 60 + (djUseTime % 60 == 0 ? 0 : 1);
			djFee = calDJAmount2(orderInfo.startTime, minute);
		}
		// When yjamount is non-zero, tvPrice is left as it was set elsewhere.
		if (orderInfo.yjamount == 0) {
			if (orderInfo.getuseStartTime() == 2)
				tvPrice.setText("0");
			else if (orderInfo.getuseStartTime() == 1) {
				tvPrice.setText("" + djFee);
			} else {
				tvPrice.setText("" + djFee);
			}
		}

		return h + "小时" + m + "分钟" + s + "秒";

	}

	private void myButtonOnClick(Button button) {
		// The current labels are the order state: the start label opens the start confirmation,
		// the end label opens the end confirmation, and the continue label resumes driving.
		String text_start = btnStart.getText().toString();
		String text_wait = btnWait.getText().toString();
		if (button.equals(btnStart)) {// 开始代驾 按钮
			if (strDJEnd.equals(text_start)) {// 结束代驾
				showEndDialog();
			} else if (strDJStart.equals(text_start)) {// 开始代驾 状态下 则开始 代驾
				showStartDJDialog();
			} else if (strDJGoon.equals(text_start)) {// 继续代驾

				// Resuming driving switches a running wait to its continue label, so ticks go back
				// to the driving counter; the row is updated only if it was already inserted.
				btnStart.setText(strDJEnd);
				if (text_wait.equals(strWaiting))
					btnWait.setText(strWaitGoon);
				if (MyDrivingHelp.getInstance().isDataExist(this,
						orderInfo.orderid))
					updateDatabase(false);
			}

		} else if (button.equals(btnWait)) {// 外部等待 按钮
			if (strWaitStart.equals(text_wait)) {
				// The first-wait command is sent only when the order has no recorded driving or
				// waiting time yet; the timer starts locally whether or not that request succeeds.
				if (orderInfo != null && orderInfo.waitTimeInMillis == 0
						&& orderInfo.djTimeInMissis == 0) {
					String cmdstr = CreateJsonCmd.createFirstWaitCmd(
							MyApplication.getInstance().getBdLocation(),
							orderInfo.orderid, getDriverBh(),
							getApplicationVersion());
					new FirstWaitTask(tools.getHttpUrl(),
							cmdstr).execute(cmdstr);
				}
				instanceTimer();
				// Setting the waiting label makes the next tick count waiting time; a running
				// drive is switched to its continue label.
				btnWait.setText(strWaiting);
				if (text_start.equals(strDJEnd))
					btnStart.setText(strDJGoon);
			} else if (strWaiting.equals(text_wait)) {// 外部等待中，不做处理
			} else if (strWaitGoon.equals(text_wait)) {// 继续等待
				btnWait.setText(strWaiting);
				if (text_start.equals(strDJEnd))
					btnStart.setText(strDJGoon);
				if (MyDrivingHelp.getInstance().isDataExist(this,
						orderInfo.orderid))
					updateDatabase(false);
			}
		}

	}

	private void showEndDialog() {
		// The end pop-up is built once and reused; popEndDJ being non-null is also how onClick
		// tells which dialog its shared buttons belong to.
		if (popEndDJ == null) {
			popEndDJ = tools.createPopDialog_style1("提示", "结束代驾?", "确定", "取消",
					this, null, true);
		}
		popEndDJ.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
	}

	private void showStartDJDialog() {
		// The start pop-up is always rebuilt, and any old one is dismissed first.
		if (popStartDJ != null) {
			popStartDJ.dismiss();
			popStartDJ = null;
		}
		popStartDJ = tools.createPopDialog_style1("提示", "确认开始代驾?", "确定", "取消",
				this, null, false);
		popStartDJ.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
	}

	private void gotoFillFee() {
		// Copies the final distance, price and times into orderInfo, marks the row finished and
		// hands orderInfo to FillFee2Activity; the distance and price texts must parse as numbers
		// or parseDouble throws.
		orderInfo.distacne = Double.parseDouble(tvDistance.getText().toString());
		// In mode 2 the price is recomputed from the server's end time instead of being read from
		// tvPrice.
		if (orderInfo.getuseStartTime() == 2) {
			orderInfo.djPrice = calDJAmount2(orderInfo.endTime,
					djUseTime / 60 + (djUseTime % 60 == 0 ? 0 : 1));
		} else if (orderInfo.getuseStartTime() == 1) {
			orderInfo.djPrice = Double
					.parseDouble(tvPrice.getText().toString());
		} else {
			orderInfo.djPrice = Double
					.parseDouble(tvPrice.getText().toString());
		}
		orderInfo.djTimeInMissis = djUseTime;
		orderInfo.waitTimeInMillis = waitTime;
		updateDatabase(true);
		Intent intent = new Intent(DJ_TimeActivity.this,
				FillFee2Activity.class);
		intent.putExtra("OrderInfo", orderInfo);
		startActivity(intent);
		finish();
	}

	/**
	 * 更改数据库-之前程序中已经插入了一条 同order_id的数据
	 * 
	 * @param isFinish
	 *            是否以结束
	 */
	private void updateDatabase(boolean isFinish) {
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			// Mileage and last position are always written as zero for time billing.
			values.put("mileage", 0);
			values.put("driver_time", djUseTime);
			values.put("wait_time", waitTime);
			values.put("last_lat", 0.0);
			values.put("last_lon", 0.0);
			Long time = new Date().getTime();
			if (time == 0)
				time = System.currentTimeMillis();
			// end_time is the save time in ms so that a restore can credit the gap; in mode 2 it
			// is the server's end time instead.
			if (orderInfo.getuseStartTime() == 2)
				values.put("end_time", "" + orderInfo.endTime);
			else if (orderInfo.getuseStartTime() == 1) {
				values.put("end_time", "" + time);
			} else {
				values.put("end_time", "" + time);
			}
			values.put("text_start", btnStart.getText().toString());
			values.put("text_wait", btnWait.getText().toString());
			if (orderInfo.getuseStartTime() == 2)
				values.put("fee_dj", calDJAmount2(orderInfo.endTime,
						djUseTime / 60 + (djUseTime % 60 == 0 ? 0 : 1)));
			else if (orderInfo.getuseStartTime() == 1) {
				values.put("fee_dj", tvPrice.getText().toString());
			} else {
				values.put("fee_dj", tvPrice.getText().toString());
			}
			// order_state 2 marks a finished order, and 1 an order in progress.
			if (isFinish)
				values.put("order_state", 2);
			else
				values.put("order_state", 1);
			MyLog.d("time daijia-->driver_time:" + djUseTime + ";wait_time:"
					+ String.valueOf(waitTime) + ";text_start:"
					+ btnStart.getText().toString() + ";text_wait:"
					+ btnWait.getText().toString() + ";fee_dj:"
					+ tvPrice.getText().toString() + ";order_state is finish:"
					+ String.valueOf(isFinish));

			// This only updates: if no row matches order_id nothing is written, so insertMemory
			// must have run first.
			database.update("mileage_resume", values, "order_id = ?",
					new String[] { String.valueOf(orderInfo.orderid) });

		} catch (Exception e) {
			// Errors are only printed; the database is still closed in finally.
			e.printStackTrace();
		} finally {
			Utils.closeDataBase(dbHelper, database, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_dj_start:
			// Writes the string null under sp_guest_loc before the start button is handled.
			writeObjectToShared("sp_guest_loc", "null");
			myButtonOnClick(btnStart);
			break;
		case R.id.btn_activity_dj_wait:
			findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);// 不可后退
			myButtonOnClick(btnWait);
			break;
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_include_topbar_navi_1:
			if (popInfo == null) {
				popInfo = MyDrivingHelp.getInstance().showPopInfo(this,
						"订单信息", orderInfo, this, null, true);
			}
			popInfo.showAtLocation(btnStart, Gravity.CENTER, 0, 0);
			break;

		// Both pop-ups share this positive button id, so the non-null pop field decides which
		// confirmation it is; the end pop-up is checked first.
		case R.id.btn_pop_dialog_style1_pos:
			if (popEndDJ != null) {
				popEndDJ.dismiss();
				popEndDJ = null;
				MyDrivingHelp.getInstance().playMedia(this, R.raw.djjsmusic);
				// Counting stops before the end request; in mode 2 the server confirms the end
				// through EndTask, and other modes go straight to fee entry.
				mTimer.cancel();
				mTimerTask.cancel();
				if (orderInfo.getuseStartTime() == 2) {
					String cmdstr = CreateJsonCmd.createCmd(
							"RWJS", tools
									.getDriverBh(),
							new String[] { orderInfo.orderid },
							getApplicationVersion());
					new EndTask().execute(cmdstr);

				} else if (orderInfo.getuseStartTime() == 1) {
					gotoFillFee();
				} else {
					gotoFillFee();

				}

			} else if (popStartDJ != null) {
				popStartDJ.dismiss();
				popStartDJ = null;
				// Start is confirmed with the server via the RWKS command; the buttons change only
				// once StartTask gets a reply.
				String cmdstr = CreateJsonCmd.createCmd(
						"RWKS", getDriverBh(),
						new String[] { orderInfo.orderid },
						getApplicationVersion());
				new StartTask().execute(cmdstr);
			}
			break;
		case R.id.btn_pop_dialog_style1_nega:
			if (popStartDJ != null) {
				popStartDJ.dismiss();
				popStartDJ = null;
			} else if (popEndDJ != null) {
				popEndDJ.dismiss();
				popEndDJ = null;
			}
			break;
		case R.id.tv_pop_dialog_style3_docall:
			takePhone(orderInfo.tel);
			break;
		case R.id.tv_pop_dialog_style3_chdrive:
			takePhone(MyConstants.service_phone);
			break;
		default:
			break;

		}
	}

	private void showOrderCancleDialog() {
		// Non-cancelable notice that the order was cancelled; confirming broadcasts the order-list
		// action and closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(DJ_TimeActivity.this);
		builder.setTitle("提示");
		builder.setMessage("代驾开始失败，订单已被取消！");
		builder.setCancelable(false);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.ORDER_LIST");
						sendBroadcast(intent);
						finish();
					}
				});
		builder.show();
	}

	class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			// Each TextView for the ViewSwitcher starts at 00, with a pixel text size read from
			// the text_4 dimension.
			TextView tv = new TextView(DJ_TimeActivity.this);
			int textSize = getResources().getDimensionPixelSize(
					R.dimen.text_4);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(getResources().getColor(R.color.m_white));
			tv.setText("00");

			return tv;
		}
	}

	// 服务器 交互
	class StartTask extends AsyncTask<String, Integer, TaskStartResult>
			implements StartCallBack {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(DJ_TimeActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected TaskStartResult doInBackground(String... params) {
			TaskStartResult result = null;
			try {
				String urlHttp = tools.getHttpUrl();
				// Posts the command and maps the JSON reply to TaskStartResult; an empty reply or
				// any exception yields null, which onPostExecute reports as a network failure.
				String strJson = CustomerHttpClient.post(urlHttp, params[0]);
				if (strJson != null && !"".equals(strJson)) {
					Type listType = new TypeToken<TaskStartResult>() {
					}.getType();
					Gson gson = new Gson();
					result = gson.fromJson(strJson, listType);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(TaskStartResult result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("代驾开始失败，请检查网络，并重新提交！");
			} else {
				// Result 1 means the order was cancelled; any other result is a start, and the
				// server's start time is parsed into orderInfo.startTime.
				if ("1".equals(result.getResult())) {
					showOrderCancleDialog();
				} else {
					orderInfo.startTime = StaticTools.getTimeFromString(result.getStarttime());
                    // "--:--" is treated as a failed time parse, so the start is not applied and
                    // the user can confirm again.
                    if ("--:--".equals(orderInfo.startTime))
                    	showToast("服务器时间解析错误");
                    else {
                    	btnStart.setText(strDJEnd);

    					startResult(true, btnWait.getText().toString());
    					int baseFee = calDJAmount(orderInfo.startTime,
    							"0.0");
    					instanceTimer();
    					MyDrivingHelp.getInstance().playMedia(DJ_TimeActivity.this,
    							R.raw.djksmusic);
    					if (orderInfo.startTime == null)
    						orderInfo.startTime = new Date().getTime() + "";
    					findViewById(R.id.btn_include_topbar_back).setVisibility(
    							View.GONE);// 不可后退
    					// Creates the local row so that later updateDatabase calls and onResume
    					// restores have a row to match.
    					insertMemory(baseFee);
    				}
				}
			}
		}

		/**
		 * Unlike the activity's version, this one also clears MyReceiver.orderList before
		 * broadcasting.
		 */
		private void showOrderCancleDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(DJ_TimeActivity.this);
			builder.setTitle("提示");
			builder.setMessage("代驾开始失败，订单已被取消！");
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MyReceiver.orderList = null;
							Intent intent = new Intent();
							intent.setAction("android.intent.action.ORDER_LIST");
							sendBroadcast(intent);
							finish();
						}
					});
			builder.show();
		}

		@Override
		public void startResult(boolean suc, String strWait) {
			if (suc) {
				btnStart.setText(strDJEnd);
				btnStart.setText(strDJEnd);
				if (strWait.equals(strWaiting))
					btnWait.setText(strWaitGoon);
			}
		}
	}

	class EndTask extends AsyncTask<String, Integer, TaskEndResult> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(DJ_TimeActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected TaskEndResult doInBackground(String... params) {
			TaskEndResult result = null;
			try {
				String urlHttp = tools.getHttpUrl();
				// Same request flow as StartTask, with the reply mapped to TaskEndResult and null
				// on an empty reply or any failure.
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
				// Result 1 is a cancelled order, 2 an order already ended, and 0 a successful end
				// carrying the server end time; other codes do nothing.
				if (result.getResult().equals("1")) {
					showOrderCancleDialog();
				} else if (result.getResult().equals("2")) {
					showToast("司机已经结束代驾!");
				} else if (result.getResult().equals("0")) {
					orderInfo.endTime =result.getEndtime();
					if ("--:--".equals(orderInfo.endTime))
						showToast("服务器时间解析错误");
					else {
						// Marks the row finished before gotoFillFee, which writes it again and
						// recomputes the price from this end time.
						updateDatabase(true);
						gotoFillFee();
					}
				}
			}
		}

	}

	class FirstWaitTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog proDialog;
		String urlHttp;
		String cmdStr;

		public FirstWaitTask(String urlHttp, String cmdStr) {
			this.urlHttp = urlHttp;
			this.cmdStr = cmdStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network only a toast is shown; the request still runs, and a failure
			// returns null.
			if (!StaticTools.isNetWorkAvailable(DJ_TimeActivity.this)) {
				showToast("网络未连接");
			} else {
				proDialog = new ProgressDialog(DJ_TimeActivity.this);
				proDialog.setMessage("正在发送请求...");
				proDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String strJson = CustomerHttpClient.post(urlHttp, cmdStr);
				if (strJson != null && !"".equals(strJson)) {

					JSONObject jsonObject = new JSONObject(strJson);
					// True only when the reply's result field is "0"; an empty reply or any
					// exception returns null.
					return jsonObject.getString("result").equals("0"); // 0上传成功
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (proDialog != null)
				proDialog.dismiss();
			if (result != null && result) {
				showToast("开始等待命令已上发服务器");
				// On success the row is updated if it exists, or otherwise inserted with a base
				// fee of 0.
				if (MyDrivingHelp.getInstance().isDataExist(DJ_TimeActivity.this,
						orderInfo.orderid))
					updateDatabase(false);
				else
					insertMemory(0);
			} else {
				showToast("开始等待命令上发失败");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
		// Cancelling the timer stops ticks from posting to UIHandler after the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home are consumed so these keys cannot leave the screen during an order; other
		// keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// 屏蔽返回键和Home键
		    return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean needResume = MyDrivingHelp.getInstance().isDataExist(this,
				orderInfo.orderid);
		MyLog.d(TAG, "onResume in ...  恢复 == "
				+ (needResume ? "需要" : "不需要"));
		// Saved progress is reloaded only when a row exists and no timer is running, so coming
		// back from a pause while ticks are live does not reset the counters.
		if (needResume && mTimer == null) {
			MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this);
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			String query1 = "select * from mileage_resume where order_id = ?;";
			Cursor cursor = database.rawQuery(query1,
					new String[] { String.valueOf(orderInfo.orderid) });
			try {
				if (cursor.moveToFirst()) {
					// Columns are read by position in the layout insertMemory writes: 3 is driving
					// seconds, 4 waiting seconds, 7 the start time, 8 end_time, and 9 and 10 the
					// two button labels.
					djUseTime = cursor.getInt(3);
					waitTime = cursor.getInt(4);
					endTime = cursor.getString(8);
					orderInfo.startTime = cursor.getString(7);
					MyLog.d("debug -->>", "---2get orderInfo.startTime:"
							+ orderInfo.startTime
							+ ";distance:" + distance);
					String[] strs = { cursor.getString(9), cursor.getString(10) };
					Message msg = UIHandler.obtainMessage();
					msg.obj = strs;
					msg.what = msg_4;

					// The restore is applied through msg_4, so the view updates and the timer
					// start happen on the handler.
					UIHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				Utils.closeDataBase(dbHelper, database, cursor);
			}
		}
	}

	/**
	 * 插入数据库
	 * 
	 * @param baseFee2
	 *            基础费用
	 * @return 是否已有或插入成功
	 */
	public boolean insertMemory(int baseFee2) {
		boolean result = false;
		// Needs a non-empty orderid; otherwise it returns false without touching the database.
		if (orderInfo != null && orderInfo.orderid != null
				&& orderInfo.orderid.length() >= 1) {
			if (!MyDrivingHelp.getInstance().isDataExist(this,
					orderInfo.orderid)) {
				MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				try {
					MyLog.d("---1Bget orderInfo.startTime:"
							+ orderInfo.startTime
							+ ";distance:0.");
					// Positional insert: the order id, the base fee in the third column, zero
					// counters, the start time, end_time '0', both labels, the base fee again, and
					// 1 in the last column.
					String insert_1 = "insert into mileage_resume values(?, 0, ?"
							+ ", 0, 0, 0, 0, ?, '0', ?, ?, ?, 1);";
					database.execSQL(insert_1, new Object[] {
							orderInfo.orderid, baseFee2,
							String.valueOf(orderInfo.startTime),
							btnStart.getText().toString(),
							btnWait.getText().toString(), baseFee2 });
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Utils.closeDataBase(dbHelper, database, null);
				}
			} else
				result = true;
		}
		return result;
	}
}
