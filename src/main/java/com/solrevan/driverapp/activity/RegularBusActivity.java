/*
 * The driver's main screen: a tab host with two tabs (state and more), driven by a custom bottom
 * bar of four entries, two of them hidden. Tapping an entry restyles the bar and switches the tab
 * by tag. On creation it posts an ongoing notification and registers the driver's JPush alias,
 * which gotResult retries every 30 seconds until it succeeds. The back key asks for confirmation
 * and then runs QuitExector, whose onResult callback clears the login flag, removes the
 * notification and exits the app.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.QuitExector;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 代驾接口主页
 */
@SuppressWarnings("deprecation")
public class RegularBusActivity extends TabActivity implements
		android.view.View.OnClickListener, TabHost.OnTabChangeListener ,QuitExector.QuitCallback, TagAliasCallback {
	/**
	 * Guards the exit dialog: 1 means no dialog is open, -1 means one is showing. The cancel and
	 * dismiss paths set it back to 1, so only one dialog can be open at a time.
	 */
	private int flag = 1;
	public static boolean isExit = false;
	public static boolean hasTask = false;
	private RelativeLayout rLay1, rLay2, rLay3, rLay4;
	private TextView tv1, tv2, tv3, tv4;
	private UtilTools tools;
	private TextView tvCount;
	/**
	 * The content intents for the two tabs. They must exist before setupIntent builds the tab
	 * specs from them.
	 */
	private Intent Intent1;
	private Intent Intent4;
	TabHost tabHost;
	private Timer aliasTimer;//别名重设定时器, onDestroy时取消

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		showNotification(R.drawable.ic_notify, "代驾司机端", MyConstants.company_name + "-智能代驾领导者");
		Intent1 = new Intent(RegularBusActivity.this, StateActivity.class);
		Intent4 = new Intent(RegularBusActivity.this, MoreActivity.class);
		// Order matters: setupIntent sets tabHost and init finds the bar views, and addListener
		// needs both.
		setupIntent();
		init();
		addListener();
	}

	private void init() {
		// 初始化
		tools = new UtilTools(this);
		// Adds this activity to the same application instance whose exit() onResult later calls.
		MyApplication.getInstance().addActivity(this);
		// 向极光服务器注册别名
		Utils.initJPush(getApplicationContext(), 
				Utils.getJpushSystemAlias(tools.getDriverBh()), RegularBusActivity.this);
		MyLog.e("debug -->>", "---RegularBusActivity init："+Utils.getJpushSystemAlias(tools.getDriverBh()));
		
		rLay1 = (RelativeLayout) findViewById(R.id.rlay_state);
		rLay2 = (RelativeLayout) findViewById(R.id.rlay_order);
		rLay3 = (RelativeLayout) findViewById(R.id.rlay_notice);
		rLay4 = (RelativeLayout) findViewById(R.id.rlay_more);
		// The order and notice entries are hidden, because setupIntent builds tabs only for state
		// and more.
		rLay2.setVisibility(View.GONE);
		rLay3.setVisibility(View.GONE);
		tv1 = (TextView) findViewById(R.id.tv_state);
		tv2 = (TextView) findViewById(R.id.tv_order);
		tv3 = (TextView) findViewById(R.id.tv_notice);
		tv4 = (TextView) findViewById(R.id.tv_more);

		tvCount = (TextView) findViewById(R.id.tv_order_count);
		// Reads the order badge count from shared preferences, defaulting to 0. A count of 0 hides
		// the badge, while for example 3 shows it with the text "3".
		int order_count = new UtilTools(RegularBusActivity.this).getIntFromShared(
				"sp_count_order", 0);
		tvCount.setVisibility(order_count == 0 ? View.GONE : View.VISIBLE);
		tvCount.setText(order_count + "");

		// Highlights the state entry to match tab_1, the first tab added and so the one shown at
		// start.
		changeRadioColor(rLay1.getId());
	}

	private void addListener() {
		rLay1.setOnClickListener(this);
		rLay2.setOnClickListener(this);
		rLay3.setOnClickListener(this);
		rLay4.setOnClickListener(this);
		tabHost.setOnTabChangedListener(this);
	}
	
	private void setupIntent() {
		tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("tab_1", R.string.state,
				R.drawable.frame_foot_icon_01, Intent1));
		tabHost.addTab(buildTabSpec("tab_4", R.string.more,
				R.drawable.frame_foot_icon_04, Intent4));
		
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back event while flag is 1 opens the dialog. Other keys, and back events
		// while a dialog is open, go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && flag == 1) {
			flag = -1;
			// 显示对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出提示");
			builder.setMessage("是否确定退出" + getString(R.string.app_name) + "?");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Passes this activity as the QuitCallback, so onResult runs when the
							// quit finishes. This path leaves flag at -1.
							QuitExector mQuitExector = new QuitExector(RegularBusActivity.this);
							mQuitExector.execQuit(tools.getHttpUrl(), tools.getDriverBh(), RegularBusActivity.this);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting flag back to 1 lets the next back press ask again.
							flag = 1;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					flag = 1;
				}
			});
			builder.show();
			return true;

		} else
			return super.dispatchKeyEvent(event);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the exit timer's thread. The alias timer is cancelled only if a retry was ever
		// scheduled, and aliasTimer holds only the most recent one.
		tExit.cancel();
		if (aliasTimer != null) {
			aliasTimer.cancel();
		}
	}
	
	/**
	 * 改变title字体颜色
	 */
	private void changeRadioColor(int rbtnid) {
		// First resets all four entries to the unselected look, then the switch highlights only
		// the matching one. An unknown id leaves all four unselected.
		tv1.setTextColor(Color.WHITE);
		tv2.setTextColor(Color.WHITE);
		tv3.setTextColor(Color.WHITE);
		tv4.setTextColor(Color.WHITE);
		
		rLay1.setClickable(true);
		rLay2.setClickable(true);
		rLay3.setClickable(true);
		rLay4.setClickable(true);

		rLay1.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay2.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay3.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay4.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		
		changeDrawableTop(tv1, R.drawable.frame_foot_icon_01);
		changeDrawableTop(tv2, R.drawable.frame_foot_icon_02);
		changeDrawableTop(tv3, R.drawable.frame_foot_icon_03);
		changeDrawableTop(tv4, R.drawable.frame_foot_icon_04);
		switch (rbtnid) {
		case R.id.rlay_state:
			tv1.setTextColor(getResources().getColor(R.color.theme));
			// Making the current entry unclickable means tapping it again does not run onClick.
			rLay1.setClickable(false);
			rLay1.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv1, R.drawable.frame_foot_icon_01_cur);
			break;
		case R.id.rlay_order:
			tv2.setTextColor(getResources().getColor(R.color.theme));
			rLay2.setClickable(false);
			rLay2.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv2, R.drawable.frame_foot_icon_02_cur);
			break;
		case R.id.rlay_notice:
			tv3.setTextColor(getResources().getColor(R.color.theme));
			rLay3.setClickable(false);
			rLay3.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv3, R.drawable.frame_foot_icon_03_cur);
			break;
		case R.id.rlay_more:
			tv4.setTextColor(getResources().getColor(R.color.theme));
			rLay4.setClickable(false);
			rLay4.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv4, R.drawable.frame_foot_icon_04_cur);
			break;
		default:
			break;
		}
	}

	private void changeDrawableTop(TextView tv, int topId) {
		Drawable d = getResources().getDrawable(topId);
		// setCompoundDrawables uses the bounds as given, so without setting them from the minimum
		// size the icon would be drawn with empty bounds.
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		tv.setCompoundDrawables(null, d, null, null);
	}

	/****
	 * 在系统通知栏显示程序名称
	 */
	public void showNotification(int icon, String appName, String message) {
		Intent intent = new Intent();// 点击该通知后要跳转的Activity
		ComponentName componentName;
		// Builds the target from the package name and this activity's local class name, so tapping
		// the notification brings back this screen.
		componentName = new ComponentName("com.solrevan.driverapp",
				getPackageName() + "." + getLocalClassName());
		intent.setComponent(componentName);
		intent.setAction("Android.intent.action.MAIN");
		intent.addCategory("Android.intent.category.LAUNCHER");
		// NEW_TASK is needed because the pending intent starts the activity from outside an
		// activity context. RESET_TASK_IF_NEEDED brings an existing task to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		Notification notif = new Notification(icon, appName + "正在运行",
				System.currentTimeMillis());
		// An ongoing notification is not removed when the user clears notifications. It stays
		// until onResult cancels it.
		notif.flags = Notification.FLAG_ONGOING_EVENT;
		notif.setLatestEventInfo(this, appName, message, contentIntent);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// R.string.app_name doubles as the notification id. onResult cancels with the same id.
		nm.notify(R.string.app_name, notif);
	}

	@Override
	public void onClick(View v) {
		changeRadioColor(v.getId());
		switch (v.getId()) {
		case R.id.rlay_state:
			tabHost.setCurrentTabByTag("tab_1");
			break;
		case R.id.rlay_order:
			tabHost.setCurrentTabByTag("tab_2");
			break;
		case R.id.rlay_notice:
			tabHost.setCurrentTabByTag("tab_3");
			break;

		case R.id.rlay_more:
			tabHost.setCurrentTabByTag("tab_4");
			break;

		default:
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Clears the focus listener on the indicator view of tab_2 whenever that tab becomes
		// current.
		if ("tab_2".equals(tabId)) {
			tabHost.getCurrentTabView().setOnFocusChangeListener(null);
		}
	}

	/**
	 * On any message, builds a QUIT command from the driver number and the app version, then posts
	 * it to the server URL from the preferences.
	 */
	Handler QUITHandler = new Handler() {
		public void handleMessage(Message msg) {
			String cmdstr = CreateJsonCmd.createCmd("QUIT", tools.getDriverBh(), null, Utils.getApplicationVersion(getResources()));
			String urlHttp = tools.getHttpUrl();
			CustomerHttpClient.post(urlHttp, cmdstr);
		}
	};

	@Override
	public void onResult(int result) {
		// The result value is not checked: every completed quit clears the login flag, removes the
		// notification, exits the app and finishes this screen.
		tools.writeObjectToShared("sp_is_login", false);
		//取消通知栏显示
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			
		nm.cancel(R.string.app_name);
		MyApplication.getInstance().exit();
		finish();
	}
	
	@Override
	public void gotResult(int result, String alias, Set<String> tags) {
		// A result of 0 means JPush accepted the alias. Any other code schedules one retry.
		if (result == 0) {
			MyLog.d("JGPush 别名设置成功!");
		} else {
			MyLog.d("JGPush 别名设置失败, 30秒后重新设定别名!");
			// Each failure creates a new Timer, cancelled by its one task and, while still waiting,
			// by onDestroy. Because setAlias reports back to this same callback, failures repeat
			// the retry every 30 seconds until a 0 result or the activity's end.
			final Timer timer = new Timer();
			aliasTimer = timer;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Cancelling the timer from inside its only task ends that timer's thread once
					// the retry has been sent.
					timer.cancel();
					// 向极光服务器注册别名
					JPushInterface.setAlias(getApplicationContext(), 
							Utils.getJpushSystemAlias(tools.getDriverBh()), RegularBusActivity.this);
					MyLog.e("debug -->>", "---RegularBusActivity gotResult run极光推送别名："+Utils.getJpushSystemAlias(tools.getDriverBh()));
				}
			};
			// The retry fires once, after 30000 ms, which is 30 seconds.
			timer.schedule(task, 30000);
		}
	}

	/**
	 * tExit is cancelled in onDestroy. When run, task clears isExit and sets hasTask.
	 */
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	

}
