/*
 * Shows one incoming order and makes the driver choose: refresh() fills in the address, starts a
 * looping vibration, plays the shared new-order sound and starts a one-second Timer whose ticks
 * count down through UIHandler on the main thread. Accepting posts an RWQD command through
 * AcceptTask and returns to MainActivity on success. Refusing, or letting the count run out, posts
 * NORESP in the background. Both refusal and a lost grab call checkMissOrder(), which drops the
 * head of the shared MyReceiver.orderList queue, skips entries older than two minutes and shows
 * the next one, or closes the screen once the queue is empty. cancleTimer() runs before each of
 * those steps, so the old timer, vibration and sound stop before refresh() starts new ones.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.Order;
import com.solrevan.driverapp.receiver.MyReceiver;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.ThreadPool;
import com.solrevan.driverapp.util.UtilTools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:接收订单
 */
public class RecOrderActivity extends BaseActivity {
	TextView tvAddr;
	TextView tvSeconds;//到计时
	TextView tvCompanyName;
	Button btnAccept;//接单
	Button btnRefusal;//拒接
	/**
	 * Seconds left on the shown order: refresh() sets it to INT_SECONDS, and the expiry tick drops
	 * it to -1, where it stays until the next refresh().
	 */
	int SECONDS = 0;//倒计时
	final int INT_SECONDS = 50;//计时秒数
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_refusal = -1;
 	Vibrator vib;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Supplies the server URL for both the accept post and the refusal post.
	 */
	UtilTools tools;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		init();
	}

	private void init() {
		tools = new UtilTools(RecOrderActivity.this);
		initTopBar("新订单", null, null, null);
		tvAddr = (TextView) findViewById(R.id.tv_activity_recorder_addr);
		tvSeconds = (TextView) findViewById(R.id.tv_activity_recorder_seconds);
		/** 公司名称(只显示,不做修改) */
		tvCompanyName=(TextView) findViewById(R.id.tv_activity_company_name);
		tvCompanyName.setText(MyConstants.company_name);
		// The company name is always set; this flag only decides whether it is visible.
		if(MyConstants.isShow_company_name){
			tvCompanyName.setVisibility(View.VISIBLE);
		}else{
			tvCompanyName.setVisibility(View.GONE);
		}
		btnAccept = (Button) findViewById(R.id.btn_activity_recorder_accept);
		btnRefusal = (Button) findViewById(R.id.btn_activity_recorder_refusal);
		// The launching intent carries the order's address as "msg" and its id as "orderid", the
		// same extras that checkMissOrder() builds for queued orders.
		refresh(getIntent());
	}

	/**
	 * Keeps the Vibrator in vib so stopVib() can cancel it; repeat is the pattern index the loop
	 * restarts from.
	 */
	private void startVib(long[] pattern, int repeat) {
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat); // 重复
	}

	/** 检查丢失的订单 */
	private void checkMissOrder() {
		// 1 先把上一个拒绝的订单删除
		deleteFirstMissOrder();
		// 2 取第一个放入重新处理
		if (MyReceiver.orderList == null ) {
			finish();
		} else {
			// A non-null list here holds at least one entry, because deleteFirstMissOrder() turns
			// any list of size one or less into null.
			Order item = MyReceiver.orderList.get(0);
			String startAddr = item.getStartAddr();
			String orderId = item.getOrderId();
			long pastTime = item.getCurrentTime();
			// Entries older than 120000 ms are stale, and recursing deletes this head and tries
			// the next one. After deletion, a queue of three stale orders and then a fresh one
			// recurses three times and shows the fresh one. No NORESP is sent for skipped entries.
			if (System.currentTimeMillis() - pastTime >= 120 * 1000) {
				checkMissOrder();
			} else {
				Intent intent = new Intent();
				intent.putExtra("msg", startAddr);
				intent.putExtra("orderid", orderId);
				refresh(intent);
			}
		}
	}

	/**
	 * Removes the queue head, but a list with one entry or none becomes null, which
	 * checkMissOrder() reads as the end of the queue. A list that is already null means nothing is
	 * left, so the screen finishes.
	 */
	private void deleteFirstMissOrder() {
		if ( MyReceiver.orderList == null) {
			finish();
		} else if (MyReceiver.orderList != null
				&& MyReceiver.orderList.size() <= 1) {
			MyReceiver.orderList = null;
		} else {
			MyReceiver.orderList.remove(0);
		}
	}

	private void refresh(Intent intent) {
		MyLog.d("refresh -- intent -- exec -->>");
		SECONDS = INT_SECONDS;
		// 振动
		long[] pattern = new long[54];// 长度 => 必须是双数
		for (int i = 0; i < pattern.length; i++) {
			// 震动1秒 暂停1秒
			pattern[i] = 1000;
		}
		// After a 1000 ms start delay the entries alternate 1000 ms on and 1000 ms off. Repeat
		// index 27 makes the vibrator loop from the middle of the array until stopVib() cancels
		// it.
		int repeat = pattern.length / 2;
		startVib(pattern, repeat);
		String msg = intent.getStringExtra("msg");
		tvAddr.setText(msg);
		final String orderId = intent.getStringExtra("orderid");
		// 接单
		btnAccept.setOnClickListener(new MyOnClickListener(orderId));
		// 拒接
		btnRefusal.setOnClickListener(new MyOnClickListener(orderId));
		// 播放提示音
		if (MyApplication.mediaPlayer != null&&MyApplication.mediaPlayer.isPlaying()) {
			MyApplication.mediaPlayer.stop();
			MyApplication.mediaPlayer.release();
			MyApplication.mediaPlayer = null;
		}
		// MediaPlayer.create returns a player that is already prepared, so the stop() and
		// prepare() below return it to the prepared state before start(). If create yields null,
		// prepare() throws into the catch and no sound plays.
		MyApplication.mediaPlayer = MediaPlayer.create(RecOrderActivity.this,
				R.raw.neworder);
		try {
			if (MyApplication.mediaPlayer != null) {
				MyApplication.mediaPlayer.stop();
			}
			MyApplication.mediaPlayer.prepare();
			MyApplication.mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ticks run on the Timer's own thread, so they only post msg_1 with this order's id. The
		// view updates and the refusal happen in UIHandler on the main thread.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// 发送消息
				Message msg = new Message();
				msg.what = msg_1;
				msg.obj = orderId;
				UIHandler.sendMessage(msg);
			}
		};
		timer.schedule(timerTask, 1000, 1000);
	}

	private void stopVib() {
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
	}
	/**取消定时器*/
	public void cancleTimer() {
		try{
			// 停止接单提示音
			if (MyApplication.mediaPlayer != null) {
				MyApplication.mediaPlayer.stop();
				MyApplication.mediaPlayer.release();
				MyApplication.mediaPlayer=null;
			}
			stopVib();
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			if(timerTask!=null){
				timerTask.cancel();
				timerTask=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// 定时器消息
	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				// Trace from 50: ticks 1 to 50 show 49 down to 0. Tick 51 finds 0, sets -1 and
				// refuses the order carried in the message, about 51 seconds after refresh().
				if (SECONDS == 0) {
					MyLog.e("debug -->>", "---RecOrderActivity SECONDS==0->refusalOrder");
					// Going negative sends any later tick that arrives before refresh() resets the
					// count into the branch below instead of refusing again.
					SECONDS--;
					cancleTimer();
					String orderId = (String) msg.obj;
					refusalOrder(orderId);
				} else {
					if (SECONDS < 0) {
						// 检查别的订单
						cancleTimer();
						checkMissOrder();
					} else {
						tvSeconds.setText("" + (--SECONDS));
					}
				}
				break;
			case msg_2:
				// Reached from AcceptTask when the grab reply is missing or unreadable. The dialog
				// cannot be cancelled, so the driver can only leave through MainActivity.
				AlertDialog.Builder builder = new AlertDialog.Builder(RecOrderActivity.this);
				builder.setTitle("提示");
				builder.setMessage("当前网络不稳定,数据请求失败!");
				builder.setCancelable(false);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(RecOrderActivity.this,MainActivity.class);
								intent.putExtra("flag", -1);
								startActivity(intent);
								finish();
							}
						});
				builder.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One listener class serves both buttons and tells them apart by view id. refresh() installs a
	 * new one for each order, so the captured orderId matches the address shown.
	 */
	class MyOnClickListener implements View.OnClickListener {
		String orderId;

		MyOnClickListener(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_activity_recorder_accept:// 接单
				// Stopping the countdown first keeps the expiry tick from refusing an order whose
				// grab is still in flight.
				cancleTimer();
				try {
					String cmdstr = CreateJsonCmd.createCmd("RWQD",
							getDriverBh(), new String[] { orderId },getApplicationVersion());
					AcceptTask async = new AcceptTask();
					async.execute(new String[] { cmdstr });
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_activity_recorder_refusal:// 拒接
				cancleTimer();
				refusalOrder(orderId);
				MyLog.e("debug -->>", "---RecOrderActivity btn_activity_recorder_refusal->refusalOrder");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 拒绝处理
	 * 
	 * @param orderid
	 */
	private void refusalOrder(final String orderid) {
		Runnable thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String cmdstr = CreateJsonCmd.createCmd("NORESP",
							getDriverBh(), new String[] { orderid },getApplicationVersion());
					String result=CustomerHttpClient.post(tools.getHttpUrl(), cmdstr);
					MyLog.d("拒接处理结果 == "+StringUtils.dealStringWithNull(result));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The reply is only logged; the toast and checkMissOrder() run at once without waiting for
		// the post.
		ThreadPool.execTread(thread);
		showToast("订单已拒接");
		checkMissOrder();
	}

	class AcceptTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(RecOrderActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when the post throws, and onPostExecute() treats that like an empty
			// reply.
			String result = null;
			try {
				result = CustomerHttpClient.post(tools.getHttpUrl(),params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// A null or empty reply (a failed post), or one that cannot be read, clears the queue and
			// shows the network dialog, which returns to MainActivity.
			if (result != null && !"".equals(result)) {
				try {
					JSONObject jsonParser = new JSONObject(result);
					// getString throws JSONException for a missing key, so a reply without "cmd"
					// or "result" also lands in the catch below.
					String cmd = jsonParser.getString("cmd");
					if ("RWQD".equals(cmd)) {
						String resultStr = jsonParser.getString("result");
						// "0" is the only success code; any other value shows the lost-grab
						// dialog.
						if ("0".equals(resultStr)) {
							// On success the whole queue is dropped, not just this order, and
							// OrderActivity is flagged to reload its list.
							showToast("接收成功!");
							//清除已接订单
							MyReceiver.orderList = null;
							//执行接单成功 --刷新列表
							OrderActivity.IS_NEED_REFRESH=true;
							Intent intent = new Intent(RecOrderActivity.this,
									MainActivity.class);
							intent.putExtra("flag", -1);
							startActivity(intent);
							finish();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(RecOrderActivity.this);
							builder.setTitle("抢单失败");
							builder.setMessage("订单已取消或被其他司机抢走，您下手慢了哦！");
							// The countdown already stopped when accept was pressed, so confirming
							// here moves straight on to the next queued order.
							builder.setPositiveButton("我知道了",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface arg0,int arg1) {
												// 继续调度
												checkMissOrder();
												}
											});
							builder.setCancelable(false);
							builder.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 清除已接订单
					MyReceiver.orderList = null;
					// 提示 网络不稳定 数据获取失败
					UIHandler.sendEmptyMessage(msg_2);
				}
			} else {
				// 清除已接订单
				MyReceiver.orderList = null;
				// 提示 网络不稳定 数据获取失败
				UIHandler.sendEmptyMessage(msg_2);
			}
		}
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result=false;
        // The back key never reaches super.onKeyDown and returns false, so the driver has to use
        // one of the two buttons.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	showToast("请选择接单/拒接!");
        }else{
        	result=super.onKeyDown(keyCode, event);
        }
        return result;
    }

	@Override
	protected void onDestroy() {
		// A screen that goes away (or is recreated, which counts down afresh) leaves no countdown,
		// vibration or pending tick behind to reject the order.
		cancleTimer();
		// A null token clears every queued message, including a pending network dialog.
		UIHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
