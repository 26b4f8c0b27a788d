/*
 * Shows a driver's status screen with yesterday's and this month's income, balance, star rating,
 * avatar, an online or offline indicator and a return-trip toggle. On creation it starts a
 * background service, fills views from shared preferences and posts HANDLER_MSG_GETINCOME, whose
 * worker thread fetches income figures and hands them back through mHandler. The refresh button
 * runs RefreshTask for the same request plus an avatar reload, and the return button runs
 * SAMEDESTask. Two receivers registered in onStart switch the online indicator and start or stop
 * the disconnect sound kept in MyApplication.disPlayer.
 */
package com.solrevan.driverapp.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.receiver.PhoneStateReceiver;
import com.solrevan.driverapp.util.AsyncBitmapLoader;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own JPush callback, so gotResult reports each restart from the checkbox, and
 * its own image callback, so imageLoad receives avatars that the bitmap loader finishes later.
 */
public class StateActivity extends BaseActivity implements View.OnClickListener,TagAliasCallback,AsyncBitmapLoader.ImageCallBack{

	
	private static final String TAG = "StateActivity";

	/**
	 * Message code whose obj is the String array from json2Array (yesterday income, month income,
	 * balance), handled on the main thread by changInCome.
	 */
	protected static final int UPDATE_TEXT = 0;

	/**
	 * Holds the Intent that openService built most recently; each onCreate replaces it.
	 */
	public static Intent dogService;

	/**
	 * Message code that makes mHandler start the income request on a new thread.
	 */
	final int HANDLER_MSG_GETINCOME = 3004;

	/**
	 * Message code whose obj is a Bitmap placed straight into imgAvatar.
	 */
	final int msg_1 = 1;
	
	private UtilTools tools;

	private Button btnRight,btnBackToCity;

	private TextView tvIncomeYesterday,tvIncomeMonth,tvBalance;

	/**
	 * Static so that the static changeUIInfo can reach it; it points at a view of the instance
	 * whose init ran last.
	 */
	private static TextView tvName;
	
	private RelativeLayout rLay1,rLay2,rLay3,rLayWorkInfo;

	private Button btnOnLine;

	/**
	 * Static for the same reason as tvName: changeUIInfo writes the update time and the address
	 * into them.
	 */
	private static TextView tvUpTime,tvLocAddr;
	
	/**
	 * Avatar path taken from the server response or from the cached preference; the text "null"
	 * marks that no avatar is known.
	 */
	private String driverphotourl;
	
	private ImageView imgAvatar;
	
	private RatingBar ratingBar;
	
	/**
	 * Created together with onLineReveicer in onStart; a null value here means neither receiver is
	 * registered yet.
	 */
	private MyBroadcastReceiver receiver;

	private CheckBox cbox;

	private OnLineBroadcastReceiver onLineReveicer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state);
		init();
		addListener();
		// The box is checked before the listener is attached, so this initial state does not
		// trigger a JPush restart.
		cbox = (CheckBox) findViewById(R.id.cbox_activity_state_jpush);
		cbox.setChecked(true);
		cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Restarts push with an alias built from the driver number; passing this
					// activity routes the outcome to gotResult as a toast.
					Utils.restartJPush(getApplicationContext(), Utils.getJpushSystemAlias(getDriverBh()), StateActivity.this,false);
					MyLog.e("debug -->>", "---StateActivity onCheckedChanged："+Utils.getJpushSystemAlias(tools.getDriverBh()));
				}else {
					// Unchecking stops push delivery for the whole application context, not just
					// this screen.
					JPushInterface.stopPush(getApplicationContext());
				}
				
			}
		});
	}

	
	/**
	 * tools must exist before the income message at the end, because the worker thread calls
	 * tools.getHttpUrl.
	 */
	private void init() {
		tools = new UtilTools(StateActivity.this);
		openService();
		initTopBar("我的状态",null,null,null);
		btnRight = (Button) findViewById(R.id.btn_include_topbar_navi_1);
		btnBackToCity = (Button) findViewById(R.id.btn_activity_state_backtocity);
		
		btnRight.setBackgroundResource(R.drawable.ic_refresh);
		btnRight.setOnClickListener(StateActivity.this);
		btnRight.setVisibility(View.VISIBLE);
		
		rLay1 = (RelativeLayout) findViewById(R.id.rlay_activity_state_1);
		rLay2 = (RelativeLayout) findViewById(R.id.rlay_activity_state_2);
		rLay3 = (RelativeLayout) findViewById(R.id.rlay_activity_state_3);
		rLayWorkInfo = (RelativeLayout) findViewById(R.id.rlay_activity_state_workinfo);
		
		tvIncomeYesterday = (TextView) findViewById(R.id.tv_activity_state_income_yestoday);
		tvIncomeMonth = (TextView) findViewById(R.id.tv_activity_state_income_thismonth);
		tvBalance = (TextView) findViewById(R.id.tv_activity_state_balance);
		
		btnOnLine = (Button) findViewById(R.id.btn_activity_state_online);
		tvUpTime = (TextView) findViewById(R.id.tv_activity_state_update_time);
		tvLocAddr = (TextView) findViewById(R.id.tv_activity_state_location_address);
		
		tvName = (TextView) findViewById(R.id.tv_activity_main_name);
		tvName.setText(getStringFromShared("str_username", "状态"));
		
		imgAvatar = (ImageView) findViewById(R.id.img_activity_state_avatar);
		
		ratingBar = (RatingBar) findViewById(R.id.rating_activity_state);
		
		// The unread badge is looked up in the window container, and it shows only when the stored
		// unread count is nonzero.
		TextView tvNoticeCount = (TextView) getWindow().getContainer().findViewById(R.id.tv_notice_count);
		int count = getIntFromShared("int_unread_notice",0);
		if(count == 0){
			tvNoticeCount.setVisibility(View.GONE);
		}else{
			tvNoticeCount.setVisibility(View.VISIBLE);
		}
		int rating = getIntFromShared("int_driverlevel", 5);
		// Divides the stored level by two to get stars; the default 5 gives 2.5 stars, and a
		// stored 10 gives 5.
		ratingBar.setRating((float) (rating/2.0));
		
		String avatarUrl = getStringFromShared("sp_str_avatarurl", "null");
		// The default "null" text means no avatar path was ever cached, so no image request is
		// made.
		if(!"null".equals(avatarUrl)){
			String imgUrl = tools.getIMGUrl()+avatarUrl;
			AsyncBitmapLoader asyncb = new AsyncBitmapLoader();
			// A non-null return is shown at once; otherwise the loader may deliver the bitmap
			// later through imageLoad.
			Bitmap bitmap = asyncb.loadBitmap(imgAvatar, imgUrl,StateActivity.this);
			if(bitmap != null){
				imgAvatar.setImageBitmap(bitmap);
			}
		}
		
		// handleMessage starts the income request on its own thread; the figures come back to the
		// main thread as UPDATE_TEXT.
		mHandler.sendEmptyMessage(HANDLER_MSG_GETINCOME);
		
		
	}
	
	private void addListener() {
		rLay1.setOnClickListener(StateActivity.this);
		rLay2.setOnClickListener(StateActivity.this);
		rLay3.setOnClickListener(StateActivity.this);
		rLayWorkInfo.setOnClickListener(StateActivity.this);
		btnBackToCity.setOnClickListener(StateActivity.this);
	}
	
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_TEXT:
				changInCome((String[]) msg.obj);
				break;
			case HANDLER_MSG_GETINCOME:
				// The network post runs on a fresh thread each time, because Android rejects
				// network calls on the main thread.
				new Thread(){
					public void run() {
						String cmd = CreateJsonCmd.createCmd("INCOMESTATISTICS", getDriverBh(), null,getApplicationVersion());
						String urlHttp = tools.getHttpUrl();
						String strJson = CustomerHttpClient.post(urlHttp, cmd);
						// A null or empty response sends no message, so the income fields keep
						// their previous text.
						if (strJson != null && !"".equals(strJson)) {
							String[] strs = json2Array(strJson);
							mHandler.obtainMessage(UPDATE_TEXT, strs).sendToTarget();
						}
					}
				}.start();
				break;
			case msg_1:
				imgAvatar.setImageBitmap((Bitmap)msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Maps index 0, 1 and 2 to yesterday, month and balance; a null array changes nothing, and
	 * entries beyond index 2 are ignored.
	 */
	private void changInCome(String[] arrays){
		if(arrays != null){
			for (int i = 0; i < arrays.length; i++) {
				if(i == 0){
					tvIncomeYesterday.setText(arrays[i]);
				}else if(i == 1){
					tvIncomeMonth.setText(arrays[i]);
				}else if(i == 2){
					tvBalance.setText(arrays[i]);
				}
			}
		}
	}
	
	
	/**
	 * Writes the given date text and address into the two static views.
	 */
	private static void changeUIInfo(String date,String strAddr){
		tvUpTime.setText(date);
		tvLocAddr.setText(strAddr);
	}
	
	
	/**
	 * 打开服务
	 */
	private void openService(){
    	dogService = new Intent();
    	dogService.setAction("com.solrevan.driverapp.service.DogService");
    	// Naming the package makes the service intent explicit; since Android 5.0, startService
    	// throws for an implicit intent.
    	dogService.setPackage(getPackageName());
    	startService(dogService);
    }
	
	
	/**
	 * 判断服务是否工作
	 * @return
	 */
	public boolean isWorked(){
		ActivityManager myManager=(ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE); 
		// Only the first 30 running services are examined, so a service outside that list reports
		// false.
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(30);  
        for(int i = 0 ; i<runningService.size();i++){  
            if(runningService.get(i).service.getClassName().toString()  
                .equals("com.solrevan.driverapp.service.DogService")){  
            	return true;  
            }  
        }  
        return false;  
	}
	
	
	/** 获取订单 */
	public int getOrderCount() {
		// Returns 0 or 1: it is 1 only when the network is up and the order request returns a
		// non-empty body. The post runs on the calling thread, so callers must stay off the main
		// thread.
		int result = 0;
		if (isNetWorkAvailable(StateActivity.this)) {
			String getOrderCmd = CreateJsonCmd.createCmd("DDXX", getDriverBh(), null,getApplicationVersion());
			String urlHttp = tools.getHttpUrl();
			String strJson = CustomerHttpClient.post(urlHttp, getOrderCmd);
			if (strJson != null && !"".equals(strJson)) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * 显示dialog
	 * @param msg 显示的内容
	 * @param op 对话框的操作名称
	 */
	public void showDialog(String msg,final String op){
		// 创建dialog对话框,提示开启GPS或者打开网络连接
	    AlertDialog.Builder builder = new AlertDialog.Builder(StateActivity.this);
		// The dialog cannot be dismissed by Back. On OK, op "opennet" opens wireless settings and
		// "opengps" opens location settings; any other op just closes, and a failing startActivity
		// is caught.
		builder.setMessage(msg)
		       .setTitle("消息")
		       .setIcon(android.R.drawable.ic_dialog_info)
		       .setCancelable(false)
		       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		        	   try {
		        	   if (op.equals("opennet")) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		        	   } else if (op.equals("opengps")) {
		        		   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					    }
		        	   } catch (Exception e) {
		        		   e.printStackTrace();
						}
				   }
		       })
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    	   @Override
				public void onClick(DialogInterface dialog, int id) {
		    		   dialog.cancel();
		           }
		       }).show();
	}
	
	/**
	 * Counts the replays of the disconnect sound. The player itself lives in MyApplication, but
	 * the count belongs to this instance.
	 */
	private int repeatCount = 0;

	/**
	 * 放音频函数
	 * @param rawID
	 */
	private void playDisConnectMedia(int rawID){
		// A new player is created only when none exists or the current one has finished, so
		// repeated offline events do not overlap the sound.
		if (MyApplication.disPlayer == null || !MyApplication.disPlayer.isPlaying()) {
			MyApplication.disPlayer = MediaPlayer.create(StateActivity.this, rawID);
			MyApplication.disPlayer.setLooping(false);
			MyApplication.disPlayer.start();
			MyApplication.disPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Playback restarts after a one second pause, posted so that the main thread does
					// not wait; the count check then stops and releases the player on its fourth
					// restart. A player dropped in the pause (back online) is not restarted.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (MyApplication.disPlayer != null) {
								MyApplication.disPlayer.start();
								// Post-increment compares the old value, so the checks see 0, 1
								// and 2 and fail, then 3 matches; the count is reset to 0 for the
								// next disconnect.
								if(repeatCount++ == 3){
									MyApplication.disPlayer.stop();
									MyApplication.disPlayer.release();
									MyApplication.disPlayer = null;
									repeatCount = 0;
								}
							}
						}
					}, 1000);
				}
			});
		}
	}
	
	/** 停止并释放断网提示音 */
	private void breakPlayer() {
		// Used when the phone state changes, so the alert stops during a call; the field is nulled
		// so later checks see no player.
		if (MyApplication.disPlayer != null) {
			MyApplication.disPlayer.stop();
			MyApplication.disPlayer.release();
			MyApplication.disPlayer = null;
		}
	}
	
	/**
	 * 切换状态
	 * @param online
	 */
	private void changeUIByState(boolean online){
		// Sets the offline image first and then overrides it only when online, so any call leaves
		// exactly one of the two images.
		btnOnLine.setBackgroundResource(R.drawable.ic_offline);
		if (online) {
			btnOnLine.setBackgroundResource(R.drawable.ic_online);
		}
	}
	
	/**
	 * 在线执行函数
	 */
	private void onLineExec(){
		changeUIByState(true);
		// Coming back online releases and drops the shared player when it exists, playing or not.
		if (MyApplication.disPlayer != null) {
			MyApplication.disPlayer.release();
			MyApplication.disPlayer = null;
		}
	}
	
	/**
	 * 离线执行函数
	 */
	private void unOnLineExec(){
		changeUIByState(false);
		// The sound preference defaults to on when it was never saved.
		boolean atuoPlay = getBooleanFromShared("sp_is_autoplayvideo", true);
		
		// No sound while PhoneStateReceiver reports an active call; only the indicator changes.
		if (!PhoneStateReceiver.iscalling) {
			if (atuoPlay) {
				playDisConnectMedia(R.raw.networkoff);
			}
		}
		
	}

	/**
	 * Parses the text twice, independently. If any of the three income keys is missing or the text
	 * is not JSON, all three become "0": for example, a body with both income values but no
	 * balance yields "0","0","0". The avatar parse still runs and caches a found path, or else
	 * falls back to the cached value.
	 */
	private String[] json2Array(String strJosn) {
		String[] strs = new String[3];
		JSONTokener jsonTokener = new JSONTokener(strJosn);
		JSONObject jsonObject;
		try {
			jsonObject = (JSONObject) jsonTokener.nextValue();
			strs[0] = jsonObject.getString("yesterdayincome");
			strs[1] = jsonObject.getString("monthincome");
			strs[2] = jsonObject.getString("balance");
		} catch (Exception e) {
			e.printStackTrace();
			strs[0] = "0";
			strs[1] = "0";
			strs[2] = "0";
		}
        try {
        	JSONTokener jsonTokener1 = new JSONTokener(strJosn);
        	driverphotourl = ((JSONObject) jsonTokener1.nextValue()).getString("driverphotourl");
        	writeObjectToShared("sp_str_avatarurl",driverphotourl);
        } catch (Exception e) {
        	e.printStackTrace();
        	driverphotourl = getStringFromShared("sp_str_avatarurl", "null");
        }
		return strs;
	}

	/**
	 * The progress dialog is shown in onPreExecute on the main thread and dismissed in
	 * onPostExecute, and the network work runs in between on a worker thread.
	 */
	class RefreshTask extends AsyncTask<Integer, Integer, String[]> {
		ProgressDialog proDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(StateActivity.this);
			proDialog.setMessage("刷新中...");
			proDialog.show();
		}

		@Override
		protected String[] doInBackground(Integer... params) {
			String[] strs = null;
			try {
				String cmd = CreateJsonCmd.createCmd("INCOMESTATISTICS", getDriverBh(), null, getApplicationVersion());
				String urlHttp = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmd);
				if (strJson != null && !"".equals(strJson)) {
					strs = json2Array(strJson);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays null when the response is empty or an exception occurs, and onPostExecute then
			// leaves the income fields as they were.
			return strs;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// The completion toast appears even when the request failed.
			showToast("刷新完成!");
			if(result != null){
				changInCome(result);
			}
			if(!"null".equals(driverphotourl)){
				String imgUrl = tools.getIMGUrl()+driverphotourl;
				AsyncBitmapLoader asyncb = new AsyncBitmapLoader();
				Bitmap bitmap = asyncb.loadBitmap(imgAvatar, imgUrl,StateActivity.this);
				if(bitmap != null){
					imgAvatar.setImageBitmap(bitmap);
				}
			}
		}

	}
	
	/**
	 * type 1 asks the server to start the return trip and 0 to end it; the value is sent as its
	 * only string parameter.
	 */
	class SAMEDESTask extends AsyncTask<String, String, String>{

		ProgressDialog proDialog;
		int type = 1;
		
		
		SAMEDESTask(int type){
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(StateActivity.this);
			proDialog.setMessage("返程状态切换中...");
			proDialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				String cmd = CreateJsonCmd.createCmd("SAMEDES", getDriverBh(), new String[] {type+""}, getApplicationVersion());
				String urlHttp = tools.getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmd);
				if (strJson != null && !"".equals(strJson)) {
					JSONObject jsonObject = new JSONObject(strJson);
					result = jsonObject.getString("result");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The server's "result" field, or null when there was no response or the JSON could
			// not be read.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Both a missing and an empty result count as failure; a result other than "0" or "1"
			// shows nothing.
			if(result == null || "".equals(result)){
				showToast("状态切换失败");
			}else {
				// On success, starting shows the return-trip view, turns the button red with the
				// end-trip label and stores true; ending reverses all three.
				if(type ==1){
					if(result.equals("0")){
						findViewById(R.id.btn_activity_state_backcity).setVisibility(View.VISIBLE);
						btnBackToCity.setBackgroundResource(R.drawable.selector_btn_red);
						btnBackToCity.setText("结束返程");
						writeObjectToShared("sp_is_backtocity", true);
					}else if (result.equals("1")) {
						showToast("状态切换失败");
					}
				}else if (type ==0) {
					if(result.equals("0")){
						findViewById(R.id.btn_activity_state_backcity).setVisibility(View.GONE);
						btnBackToCity.setBackgroundResource(R.drawable.selector_btn_blue);
						btnBackToCity.setText("返程");
						writeObjectToShared("sp_is_backtocity", false);
					}else if (result.equals("1")) {
						showToast("状态切换失败");
					}
				}
			}
			
		}
		
	}
	
	/**
	 * A phone state change stops the sound, a connectivity change re-checks the network to choose
	 * between online and offline handling, and the notice action shows the unread badge.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("android.intent.action.PHONE_STATE")){
				breakPlayer();
			} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if(isNetWorkAvailable(StateActivity.this)){
					onLineExec();
				}else{
					unOnLineExec();
				}
			} else if(action.equals("android.intent.action.UPDATE_NOTCIE")){
				TextView tvNoticeCount = (TextView) getWindow().getContainer().findViewById(R.id.tv_notice_count);
				tvNoticeCount.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Receives the application's own online and offline actions, so the indicator and sound follow
	 * state reported elsewhere in the app.
	 */
	public class OnLineBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.ONLINE")) {
				MyLog.d(TAG,"在线广播被接收,action == "+action);
				onLineExec();
			} else if(action.equals("android.intent.action.UN_ONLINE")){
				MyLog.d(TAG,"离线广播被接收,action == "+action);
				unOnLineExec();
			} else if (action.equals("sp_action_gpsstring")) {
				intent.getStringExtra("gpscmd");
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rlay_activity_state_1:
			intent = new Intent(StateActivity.this,TransLog1Activity.class);
			intent.putExtra("title", getResources().getString(R.string.balance));
			break;
		case R.id.rlay_activity_state_2:
			intent = new Intent(StateActivity.this,MyInComeActivity.class);
			intent.putExtra("title", getResources().getString(R.string.income_yestoday));
			break;
		case R.id.rlay_activity_state_3:
			intent = new Intent(StateActivity.this,MyInComeActivity.class);
			intent.putExtra("title", getResources().getString(R.string.income_thismonth));
			break;
		case R.id.btn_activity_state_backtocity:
			// The button label decides the request: the start label "返程" gives 1, and the end
			// label set by SAMEDESTask gives 0.
			int type = btnBackToCity.getText().toString().equals("返程")?1:0;
			new SAMEDESTask(type).execute();
			break;
		case R.id.btn_include_topbar_navi_1:
			// The spin animation is only visual; the refresh itself runs in RefreshTask.
			Animation refreshAnim = AnimationUtils.loadAnimation(StateActivity.this, R.anim.refresh);
			btnRight.startAnimation(refreshAnim);
			new RefreshTask().execute();
			break;
		case R.id.rlay_activity_state_workinfo:
			intent = new Intent(StateActivity.this,MyCommentActivity.class);
			// Passes the figures currently on screen, so a screen opened before the income reply
			// arrives gets the old text.
			intent.putExtra("balance", tvBalance.getText().toString());
			intent.putExtra("income_yestoday", tvIncomeYesterday.getText().toString());
			intent.putExtra("income_month", tvIncomeMonth.getText().toString());
			break;

		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		// Checked on every resume, so a preference changed elsewhere hides the income block when
		// the user returns here.
		if(getBooleanFromShared("sp_is_regular", false)){
			findViewById(R.id.linear_activity_state_income).setVisibility(View.GONE);
		}
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps repeated onStart calls from registering the receivers twice,
		// because they are removed only in onDestroy.
		if (receiver == null) {
			receiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addAction("android.intent.action.UPDATE_NOTCIE");
			registerReceiver(receiver, filter);
			
			onLineReveicer = new OnLineBroadcastReceiver();
			IntentFilter onLineFilter = new IntentFilter();
			onLineFilter.addAction("android.intent.action.ONLINE");
			onLineFilter.addAction("android.intent.action.UN_ONLINE");
			onLineFilter.addAction("sp_action_gpsstring");
			registerReceiver(onLineReveicer, onLineFilter);
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver registered once in onStart is removed here.
		unregisterReceiver(receiver);
		unregisterReceiver(onLineReveicer);
	}
	
	
	 @Override
	    public void gotResult(int arg0, String arg1, Set<String> arg2) {
	        // Code 0 means JPush accepted the restart; any other code shows the error toast.
	        if(arg0==0)
	        {
	            showToast("极光推送  重置成功!");
	         } else {
	            showToast("极光推送  开启错误!");
	        }
	    }


	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		if(bitmap != null){
			imgAvatar.setImageBitmap(bitmap);
		}
	}
	
	
}
