/*
 * Hosts the driver app's four main screens as tabs under a custom bottom bar of four clickable
 * layouts, and keeps app-wide services running while it lives. onCreate builds the tab Intents,
 * adds the tabs, then reads views and launch extras, wires listeners, posts an ongoing
 * notification and starts both location managers. A bar click restyles the bar through
 * changeRadioColor and then switches to the tab with the matching tag. gotResult reschedules the
 * JPush alias call until it succeeds. The back key asks for confirmation and runs QuitExector,
 * whose onResult callback clears login flags, removes the notification and exits the application.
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
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.GpsLocationManager;
import com.solrevan.driverapp.util.LocationClientManager;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.QuitExector;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener, TagAliasCallback,QuitExector.QuitCallback{


    /**
     * Assigned in setupIntent; init and the click handlers read it, so setupIntent must run before
     * them.
     */
    TabHost tabHost ;
    private RelativeLayout rLay1, rLay2, rLay3, rLay4;
    private TextView tv1, tv2, tv3, tv4, tvCount;
    private Intent Intent1, Intent2, Intent3, Intent4;
    private UtilTools tools;
    private int resultCount = 1;//JPush机制，别名设置不成功，延迟10秒后修改的次数
    public static boolean isExit = false;
	/**
	 * Guards the exit dialog: 1 means no dialog is open, and -1 means one is showing. Cancel and
	 * dismiss set it back to 1, so a second back press cannot stack a second dialog.
	 */
	private int flag=1;
    public static boolean hasTask = false;
    private Timer aliasTimer;//别名重设定时器, onDestroy时取消
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	MyLog.e("debug -->>", "---MainActivity onCreate");
         super.onCreate(savedInstanceState);
         // Must be requested before setContentView, because Android rejects window features once
         // content has been set.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         
         setContentView(R.layout.activity_main);
         
         // The four tab Intents are created before setupIntent, which hands them to the tab specs.
         // init later puts extras on Intent2, which is the same object tab_2 was built with.
         Intent1 = new Intent(this, StateActivity.class);
         Intent2 = new Intent(this, OrderActivity.class);
         Intent3 = new Intent(this, MyLocationActivity.class);
         Intent4 = new Intent(this, MoreActivity.class);
         
         // Called before init because init reads tabHost for the current tab tag and may switch to
         // tab_2.
         setupIntent();
         
         init();
         addListener();
        
         // The argument order is crossed on purpose: "正在运行" arrives as appName and becomes the
         // content text, while the app name arrives as message and becomes the title.
         showNotification(R.drawable.ic_notify, "正在运行", getString(R.string.app_name));
         
         LocationClientManager.getInstance(tools, this).startLocation();
         // Passes 20*1000L, which is 20 000 ms, as the argument to the GPS manager's
         // startLocation.
         GpsLocationManager.getInstance(this, null).startLocation(20*1000L);
    }
    
    private void init(){
    	// tools must exist before initJPush, which derives the alias from tools.getDriverBh().
    	tools = new UtilTools(this);
    	MyApplication.getInstance().addActivity(this);
        
    	initJPush();
    	rLay1 = (RelativeLayout)findViewById(R.id.rlay_state);
    	rLay2 = (RelativeLayout)findViewById(R.id.rlay_order);
    	rLay3 = (RelativeLayout)findViewById(R.id.rlay_notice);
    	rLay4 	  = (RelativeLayout)findViewById(R.id.rlay_more);
    	
    	tv1 = (TextView)findViewById(R.id.tv_state);
    	tv2 = (TextView)findViewById(R.id.tv_order);
    	tv3 = (TextView)findViewById(R.id.tv_notice);
    	tv4 = (TextView)findViewById(R.id.tv_more);
    	
    	tvCount = (TextView)findViewById(R.id.tv_order_count);
    	
    	// The unread order count comes from the "sp_count_order" preference. A value of 0 hides
    	// the badge; any other value shows it as text, for example 5 shows "5".
    	int count = new UtilTools(this).getIntFromShared("sp_count_order", 0);
    	tvCount.setVisibility(count==0? View.GONE:View.VISIBLE);
    	tvCount.setText(count+"");
    	
    	// 根据启动参数中的flag切换到订单页
    	Intent intent = getIntent();
    	// Each launch flag forwards its own extras to Intent2 before switching tabs: -1 forwards
    	// only the flag, -2 adds msg and orderid, and -3 adds number. Afterwards the launch
    	// intent's flag is overwritten with 1, so later reads of getIntent() no longer match -1,
    	// -2 or -3.
    	if (intent.getIntExtra("flag", 0) == -1) {
			Intent2.putExtra("flag", -1);	
			changeRadioColor(rLay2.getId());
            tabHost.setCurrentTabByTag("tab_2");
            getIntent().putExtra("flag", 1);
		}else if(intent.getIntExtra("flag", 0)==-2){
			Intent2.putExtra("flag", -2);
			Intent2.putExtra("msg", intent.getStringExtra("msg"));
			Intent2.putExtra("orderid", intent.getStringExtra("orderid"));
			changeRadioColor(rLay2.getId());
            tabHost.setCurrentTabByTag("tab_2");
            getIntent().putExtra("flag", 1);
		}else if(intent.getIntExtra("flag", 0)==-3){
			Intent2.putExtra("flag", -3);
			Intent2.putExtra("number", intent.getStringExtra("number"));	
			changeRadioColor(rLay2.getId());
            tabHost.setCurrentTabByTag("tab_2");
            getIntent().putExtra("flag", 1);
		}else{
			// With no special flag, tab_1 is normally current, because the first added tab becomes
			// current. The state item is highlighted unless the order tab is already showing.
			if(!tabHost.getCurrentTabTag().equals("tab_2")){
				changeRadioColor(rLay1.getId());
			}
		}
    	
    }
    
    private void addListener() {
        rLay1.setOnClickListener(this);
        rLay2.setOnClickListener(this);
        rLay3.setOnClickListener(this);
        rLay4.setOnClickListener(this);
        
        tabHost.setOnTabChangedListener(this);
    }
    
    private void initJPush(){
    	// Registers the JPush alias built from the driver number, with this activity as the
    	// callback, so the outcome arrives in gotResult.
    	Utils.initJPush(getApplicationContext(), Utils.getJpushSystemAlias(tools.getDriverBh()), this);
    	MyLog.e("debug -->>", "---MainActivity initJPush："+Utils.getJpushSystemAlias(tools.getDriverBh()));
    }
    
    private void setupIntent() {
    	tabHost = this.getTabHost();
        // The first addTab makes tab_1 the current tab and starts its activity. Later tabs start
        // only when they are selected.
        tabHost.addTab(buildTabSpec("tab_1", R.string.state,
                R.drawable.frame_foot_icon_01, Intent1));
        
        // 设置tab flag
        Intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tabHost.addTab(buildTabSpec("tab_2", R.string.order,
                R.drawable.frame_foot_icon_02, Intent2));
        
        tabHost.addTab(buildTabSpec("tab_3", R.string.notice,
                R.drawable.frame_foot_icon_03, Intent3));
        tabHost.addTab(buildTabSpec("tab_4", R.string.more,
                R.drawable.frame_foot_icon_04, Intent4));
    }

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
        // Uses the label string and icon drawable as the tab indicator, and the given Intent as
        // the content that TabHost launches inside this activity.
        return tabHost
                .newTabSpec(tag)
                .setIndicator(getString(resLabel),
                        getResources().getDrawable(resIcon)).setContent(content);
    }
    /**
     * 
     * @methodName: showNotification 
     * @Description:  显示Notification
     * @param icon
     * @param appName
     * @param message
     */
    @SuppressWarnings("deprecation")
    public void showNotification(int icon,String appName,String message){
    	Intent notificationIntent = new Intent();
    	// Points the notification back at this activity. For example, getLocalClassName() returns
    	// "activity.MainActivity", which gives "com.solrevan.driverapp.activity.MainActivity".
    	ComponentName cn = new ComponentName("com.solrevan.driverapp", getPackageName()+"."+getLocalClassName());
    	notificationIntent.setComponent(cn);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// NEW_TASK together with RESET_TASK_IF_NEEDED makes a tap bring the app's existing task to
    	// the front, rather than stacking another copy on top of the current screen.
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.FLAG_NO_CLEAR);
        builder.setSmallIcon(icon);
        builder.setContentText(appName);
        builder.setContentTitle(message);
        builder.setWhen(System.currentTimeMillis());
        // Ongoing and not auto-cancelled, so the entry stays until code cancels it.
        builder.setOngoing(true);
        /**
         * 设置Flags为FLAG_ONGOING_EVENT
         * Notification.FLAG_ONGOING_EVENT：设置常驻 Flag；
         * Notification.FLAG_AUTO_CANCEL：通知栏上点击此通知后自动清除此通知；
         * Notification.FLAG_INSISTENT：重复发出声音，直到用户响应此通知；
         * Notification.FLAG_NO_CLEAR：当点击了通知栏中的“清除通知”后，不清除本条通知；
         */
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses R.string.app_name as the notification id. Both onResult methods cancel with this
        // same id, so the ids must stay equal.
        nm.notify(R.string.app_name,  builder.build());
    }
    
    /**
     * Resets all four items first (white text, clickable, transparent background, normal icon) and
     * then highlights only the chosen one. The chosen item becomes non-clickable, so the current
     * tab cannot be re-clicked. An unknown id leaves all four in the reset state.
     */
    private void changeRadioColor(int rbtnid) {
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
    
    private void changeDrawableTop(TextView tv, int topId){
    	// 设置图标边界，显示在文字上方
        Drawable drawableTop = getResources().getDrawable(topId);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // from its minimum size.
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(),
                drawableTop.getMinimumHeight());
        tv.setCompoundDrawables(null, drawableTop, null, null);
    }
    
    private void sendLocSucAction(String strAddr){
    	Intent intent = new Intent();
    	intent.setAction("android.intent.action.LOCATION_SUCCESS");
    	intent.putExtra("strAddr", (strAddr==null)?"暂不能获取您的位置":strAddr);
    	sendBroadcast(intent);
    }
	
	@Override
	public void onClick(View v) {
		// The bar is restyled before the tab switch, so the highlight follows the click even when
		// the tag does not change.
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
		// Only selecting the order tab clears the focus-change listener on its indicator view;
		// other tabs are left unchanged.
		if ("tab_2".equals(tabId)) {
           TabHost tabHost = getTabHost();
           View viewTab = tabHost.getCurrentTabView();
           viewTab.setOnFocusChangeListener(null);
       }
	}

	/**
	 * JPush极光推别名 设置回调
	 */
	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
		// Code 0 means the alias was set. Any other code schedules another attempt, which calls
		// back into this method, so retries repeat until one succeeds or onDestroy cancels them.
		if(code == 0){
			MyLog.i("JGPush 别名设置成功!");
			// Resets the counter so the next run of failures starts again from the shortest delay.
			resultCount = 1;
		}else{
			MyLog.i("JGPush 别名设置失败, "+(resultCount++*10)+"秒后重新设定别名!");
			// A new Timer is created for each retry; its one task cancels it, and onDestroy cancels
			// the one still waiting.
			final Timer timer = new Timer();
			// Holds only the most recently created timer, which is the one onDestroy can cancel.
			aliasTimer = timer;
			TimerTask task = new TimerTask(){
			    public void run() {
			    	// Cancelling the timer inside its own single task ends its background thread
			    	// after this one run.
			    	timer.cancel();
			    	// Runs on the Timer's thread, not the UI thread. setAlias reports back to
			    	// gotResult, which continues the retry loop.
			    	JPushInterface.setAlias(getApplicationContext(), Utils.getJpushSystemAlias(tools.getDriverBh()), MainActivity.this);
			    	MyLog.e("debug -->>", "---MainActivity gotResult run极光推送别名："+Utils.getJpushSystemAlias(tools.getDriverBh()));
			    }
			};
			// The delay is resultCount times 10 s. resultCount rises on every failure, so each
			// retry waits longer than the one before.
			timer.schedule(task, resultCount++*10*1000);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key is intercepted, and only while no exit dialog is open. Returning true
		// consumes the event, so the default back behaviour does not run.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && flag == 1){
			flag = -1;				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确定退出?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					QuitExector mQuitExector = new QuitExector(MainActivity.this);
					// Starts the logout request with the server URL and driver number. This
					// activity is the callback, so the quit flow ends in onResult.
					mQuitExector.execQuit(tools.getHttpUrl(), tools.getDriverBh(), MainActivity.this);	
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				flag  = 1;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					flag  = 1;	
				}
			});
			builder.show();
			return true;
		}else{
		      // Every other key event, and a back press while the dialog is open, follows normal
		      // dispatch.
		      return super.dispatchKeyEvent(event);
		}
					

	}
	
	@Override
    protected void onDestroy() {
    	 super.onDestroy();
    	// Only the location client and a waiting alias retry are stopped here; the GPS manager and
    	// the notification keep running until logout.
    	LocationClientManager.getInstance(tools, this).stop();
    	if (aliasTimer != null) {
    		aliasTimer.cancel();
    	}
	}

	@Override
	public void onResult(int msgWhat) {
	       // 注销登录状态
       tools.writeObjectToShared("sp_is_login", false);
       tools.writeObjectToShared("SP_IS_NOTICE_BEFORE", false); 
       NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
       MyApplication.getInstance().exit();
	}
	
}
