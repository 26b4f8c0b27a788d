/*
 * Process-wide state on the single instance saved in onCreate: registered activities and services
 * so exit can finish and stop them together, the latest location fixes, a countdown value, and one
 * printer serial port opened on demand. getInstance returns null until onCreate has run.
 */
package com.solrevan.driverapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.location.Location;
import android.media.MediaPlayer;

import android_serialport_api.SerialPort;

import com.baidu.location.BDLocation;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用全局状态: 打开的界面与服务, 最新定位, 打印机串口
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	public static String imei = "";
	public static MediaPlayer mediaPlayer;
	public static MediaPlayer disPlayer;

	/**
	 * Only screens and services that called addActivity or addService are reached by exit; the
	 * lists are then cleared so nothing is finished twice.
	 */
	private final List<Activity> activityList = new LinkedList<Activity>();
	private final List<Service> serviceList = new LinkedList<Service>();
	private BDLocation bdLocation;
	private Location location;
	private long locationLastTimeMillis;
	private int count = 60;
	private SerialPort mSerialPort;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void addService(Service service) {
		serviceList.add(service);
	}

	// 关闭所有界面与服务
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
		for (Service service : serviceList) {
			service.stopSelf();
		}
		serviceList.clear();
	}

	public BDLocation getBdLocation() {
		return bdLocation;
	}

	public void setBdLocation(BDLocation bdLocation) {
		this.bdLocation = bdLocation;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setLocationLastTimeMillis(long millis) {
		this.locationLastTimeMillis = millis;
	}

	// 验证码倒计时秒数, 60 为空闲
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	// 打印机串口
	public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
		if (mSerialPort == null) {
			// Opened on the first call and reused; if opening throws, the field stays null and the
			// next call tries again.
			mSerialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			// Cleared so a later getSerialPort opens a new port instead of returning the closed
			// one.
			mSerialPort = null;
		}
	}
}
