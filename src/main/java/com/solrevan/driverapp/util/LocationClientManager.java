/*
 * Keeps one lazily created manager that runs a Baidu LocationClient and filters each fix against a
 * fixed longitude/latitude box. startLocation replaces any running client, configures GPS with a
 * periodic scan and registers a listener. Each accepted fix is stored on MyApplication, saved to
 * shared preferences as integer microdegrees and announced by a LOCATION_SUCCESS broadcast
 * carrying address text. stop releases the client, so a later startLocation builds a fresh one.
 */
package com.solrevan.driverapp.util;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solrevan.driverapp.MyApplication;

public class LocationClientManager {
	private static final String TAG = "LocationClientManager";
	
	private static LocationClientManager instance = null;
	public LocationClient locationClient = null;
	
	private Context context;
	private UtilTools tools;
	
	public LocationClientManager(UtilTools tools, Context context) {
		this.tools = tools;
		this.context = context;
	}
	
	/**
	 * The first caller's tools and context are kept; later calls return that same instance and
	 * ignore their arguments.
	 */
	public static LocationClientManager getInstance(UtilTools tools, Context context) { 
        if(instance == null) { 
            instance = new LocationClientManager(tools, context);
        }
        return instance;
	}
	
	public void startLocation() {
		MyLog.e("debug -->>", "---LocationClientManager startLocation 1");
		MyLog.d(TAG, "startLocation -->> locationClient.start .. ");
		try {
			// Stopping first leaves at most one client running. If construction throws,
			// locationClient stays null and nothing is started.
			stop();
			MyLog.e("debug -->>", "---LocationClientManager startLocation 2");
			locationClient = new LocationClient(context);
		} catch (Exception e) {
			MyLog.e("debug -->>", "---不科学----LocationClientManager startLocation 3");
			locationClient = null;
			return;
		}

		MyLog.e("debug -->>", "---LocationClientManager startLocation 4");

		LocationClientOption baiduOption = new LocationClientOption();
		baiduOption.setCoorType("");//设置坐标类型
		baiduOption.setOpenGps(true);//设置是否打开GPS
		// The span is in milliseconds, so a new fix arrives about every 20 seconds.
		baiduOption.setScanSpan(20000);//设置扫描间隔（定位frequency）
		baiduOption.setAddrType("all");//设置：返回的定位结果包含地址信息
		locationClient.setLocOption(baiduOption);
		
		locationClient.start();
		locationClient.requestLocation();
		// Each fix takes one of three paths: null is dropped, a fix outside the box is only logged
		// to file, and a fix inside it is stored and broadcast.
		locationClient.registerLocationListener(new BDLocationListener(){
			@Override
			public void onReceiveLocation(BDLocation location) {
				MyLog.d(TAG, "onReceiveLocation .. in .. ");
				if (location == null) {
					return;
				}
				if ("".equals(location.getLatitude()+"")) {
					MyLog.d(TAG, "百度的liblocSDK3.so没有导入  .. ");
				} else if (!StaticTools.isValidLocation(location.getLongitude(), location.getLatitude())){
					String msg = location.getLongitude() + ", lat == " + location.getLatitude();
					MyLog.e(TAG, msg);
					WriteTxtToSDCard.getInstance().writer(msg, WriteTxtToSDCard.Type.Log);
				} else {
					String msg = location.getLongitude() + ", lat == " + location.getLatitude();
					WriteTxtToSDCard.getInstance().writer(msg, WriteTxtToSDCard.Type.Log);
					MyLog.d(TAG, "百度定位成功 .. in ..  msg == " + msg);
					MyApplication.getInstance().setBdLocation(location);
					// Scaled by 1e6 and truncated to int, latitude 31.2304567 is stored as
					// 31230456.
					tools.writeObjectToShared("sp_locdata_latitude", (int)(location.getLatitude() * 1e6));
					tools.writeObjectToShared("sp_locdata_longtitude", (int)(location.getLongitude() * 1e6));
					sendLocSucAction(location.getDistrict() + location.getStreet() + location.getStreetNumber());
				}
			}
		});
	}

	/**
	 * Sends the address under the extra strAddr; a null address is replaced by a fixed fallback
	 * message.
	 */
	private void sendLocSucAction(String strAddr) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.LOCATION_SUCCESS");
		intent.putExtra("strAddr", strAddr==null?"暂不能获取您的位置":strAddr);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Does nothing when no client exists. Otherwise it stops the client and clears the field, so
	 * getLocationClient returns null until the next start.
	 */
	public void stop() {
		if (locationClient != null) {
			locationClient.stop(); locationClient = null;
			MyLog.d(TAG, "onDestroy -->> locationClient.stop .. ");
		}
	}
	
	public LocationClient getLocationClient() {
		return locationClient;
	}
}
