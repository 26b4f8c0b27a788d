/*
 * Keeps the driver reported as online by sending a location heartbeat to the server every 30
 * seconds. onCreate takes a partial wake lock and starts a Timer, and each tick runs the heartbeat
 * Runnable only while the shared login flag is set and the network is up. The heartbeat posts the
 * GPS command and, unless the regular flag is set, also fetches jobs and rebroadcasts the reply as
 * a push message. Each post result goes to the handler, which broadcasts ONLINE on success and
 * UN_ONLINE after five failures. onDestroy cancels the timer and releases the wake lock.
 */
package com.solrevan.driverapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 心跳包服务
 */
public class DogService extends Service {
    private static final String TAG = "DogService";
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Supplies the shared-preference flags, the driver id and the server URL used on every tick.
     */
    private UtilTools tools;
    

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only while it is started.
        return null;
    }

    /**
     * Acquired in onCreate and released by closeService or onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;


    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.getInstance().addService(this);
        tools = new UtilTools(this);
        // The wake lock is taken before the timer starts, so the CPU stays awake for the first
        // tick.
        acquireWakeLock();
        initTimer();
    }

    // 每30秒发送一次
    private void initTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The login flag is re-read on every tick, so a cleared flag pauses the heartbeat
                // without cancelling the timer; onDestroy cancels it.
                if (tools.getBooleanFromShared("sp_is_login", false)) {
                    MyLog.d(TAG, "timerTask .. in .. ");
                    heartbeat.run();
                }
            }
        };
        // The first tick comes after 1 s, then every 30 s (1, 31, 61 … s). Ticks run on the
        // Timer's own thread, so the blocking HTTP posts in heartbeat never run on the main
        // thread.
        timer.schedule(timerTask, 1000, 30 * 1000);
    }

    private void sendGpsCmd(String data) {
        String urlHttp = tools.getHttpUrl();
        // This is a synchronous post on the timer thread, and the next tick cannot start until it
        // returns.
        String result = CustomerHttpClient.post(urlHttp, data);
        if (result != null && !"".equals(result)) {
            String strResult;
        	try {
        		JSONObject json = new JSONObject(result);
        		// Bad JSON or a missing "result" key throws, and the fallback "1" turns the reply
        		// into a failure.
        		strResult = json.getString("result");
        	} catch (Exception e) { 
        		e.printStackTrace();
        		strResult = "1";
        	}
            // "0" means success. A value other than "0" or "1" sends no message, so the fail
            // counter stays as it was.
            if (strResult.equals("0")) {
                handler.sendEmptyMessage(msg_1);
            } else if (strResult.equals("1")) {
                handler.sendEmptyMessage(msg_2);
            }
        } else {
            // A null or empty reply counts as a failure.
            handler.sendEmptyMessage(msg_2);
        }
    }

    public void closeService() {
        // The wake lock is released here and again in onDestroy. The null check in releaseWakeLock
        // makes the second call do nothing.
        releaseWakeLock();
        stopForeground(true);
        Intent _intent = new Intent();
        _intent.setAction("com.solrevan.driverapp.service.DogService");
        stopService(_intent);
    }

    /**
     * Message codes for the handler: msg_1 marks a successful heartbeat and msg_2 a failed one.
     */
    final int msg_1 = 1;
    final int msg_2 = 2;

    public String getGpsCmd() {
        String cmd = null;
        BDLocation dbLocation = MyApplication.getInstance().getBdLocation();

        // This returns null until the application has stored a location, and heartbeat then counts
        // the tick as a failure.
        if (dbLocation == null) {
            MyLog.d(TAG, "这不科学  createGpsData .. dbLocation == null ..");
            return cmd;
        } else {
            cmd = CreateJsonCmd.createGpsCmd(dbLocation, tools.getDriverBh(), Utils.getApplicationVersion(getResources()));
        }
        return cmd;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // 服务停止后不再发送心跳包
        timer.cancel();
        releaseWakeLock();
        super.onDestroy();
    }

    Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            MyLog.d(TAG, "发送心跳包的Runnable .. in .. ");
            try {
                // With no network the tick sends nothing and counts no failure, so the online
                // state is left as it was.
                boolean netEnable = StaticTools.isNetWorkAvailable(DogService.this);

                if (netEnable) {
                    String GpsCmd = getGpsCmd();
                    if (GpsCmd != null)
                        sendGpsCmd(GpsCmd);
                    else
                        handler.sendEmptyMessage(msg_2);

                    // When sp_is_regular is false, each heartbeat also polls for jobs.
                    if (!tools.getBooleanFromShared("sp_is_regular", false))
                        getNewOrderSumary();

                }
            } catch (Exception e) {
            }
        }

    };


    /**
     * Posts a FINDJOB command and rebroadcasts any non-empty reply under the push library's
     * message-received action. The raw reply is the message and "extra" is the extras string, so
     * receivers of real push messages handle it the same way. Exceptions are logged and dropped.
     */
    private void getNewOrderSumary() {

        MyLog.d(TAG, "getNewOrderSumary .. in ..");
        try {
            String data = CreateJsonCmd.createCmd("FINDJOB", tools.getDriverBh(), null, Utils.getApplicationVersion(getResources()));
            String urlHttp = tools.getHttpUrl();

            String result = CustomerHttpClient.post(urlHttp, data);

            if (result != null && !"".equals(result)) {
                MyLog.d("debug -->>", "FindJob ... 查询到我的订单 ... result == " + result);

                final String myAction = JPushInterface.ACTION_MESSAGE_RECEIVED;
                final String extraJson = "extra";

                Intent msgIntent = new Intent();
                msgIntent.setAction(myAction);
                Bundle bundle = new Bundle();
                bundle.putString(JPushInterface.EXTRA_MESSAGE, result);
                bundle.putString(JPushInterface.EXTRA_EXTRA, extraJson);
                msgIntent.putExtras(bundle);
                DogService.this.sendBroadcast(msgIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is changed only in handleMessage. The Handler is bound to the thread that created the
     * service, so messages sent from the timer thread are handled one at a time there.
     */
    int failCount = 0;
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_1: {
                    MyLog.d(TAG, "handler .. msg_1 .. in .. ");
                    failCount = 0;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ONLINE");
                    DogService.this.sendBroadcast(intent);
                    break;
                }
                case msg_2: {
                    MyLog.d(TAG, "handler .. msg_2 .. in .. ");

                    // Consecutive failures are counted here, and any success resets the count.
                    // Four failures followed by one success gives 0 with no broadcast.
                    failCount++;

                    // The fifth failure in a row sends UN_ONLINE and restarts the count. At one
                    // failure per tick that is about two minutes.
                    if (failCount == 5) {
                        failCount = 0;
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.UN_ONLINE");
                        DogService.this.sendBroadcast(intent);
                    }
                    break;
                }
            }
        }
    };


    private void acquireWakeLock() {
        // A lock is created only when none is held, so calling this again does not stack
        // acquisitions.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm
                    .newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK
                                    | PowerManager.ON_AFTER_RELEASE,
                            "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }


    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            // Clearing the field lets a later acquire create a fresh lock and makes a repeated
            // release do nothing.
            wakeLock = null;
        }
    }
}
