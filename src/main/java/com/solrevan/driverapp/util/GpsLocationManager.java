/*
 * Wraps Android's LocationManager so that one shared instance registers a listener for position
 * updates and can stop it later. getInstance stops and discards any previous instance before
 * creating a new one, so at most one registration made through it stays active. The default
 * listener drops fixes that fail Utils.isValidLocation and stores accepted ones, with the current
 * time, on the MyApplication singleton. The static minTime records the update interval last
 * requested and is shared across instances.
 */
package com.solrevan.driverapp.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.solrevan.driverapp.MyApplication;

//全局定位
public class GpsLocationManager {
	private static final String TAG = "GpsLocationManager";
	private Context context = null;
	
	private static GpsLocationManager instance = null;

	
	private static long minTime = 0;
	
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	
	public static GpsLocationManager getInstance(Context context, LocationListener locationListener) {
		if (null != instance) {
			//先停止之前实例的定位
			instance.stopLocation();
			instance = null;
		}
		
		instance = new GpsLocationManager(context, locationListener);
		return instance;
    }
    
    private GpsLocationManager(Context context, LocationListener locationListener){
    	
    	if(null == context){
    		MyLog.e("debug -->>", "GpsLocationManager .. set  context  is null..");
    	}
    	
    	this.context = context;
    	// The field initializer for defaultLocationListener has already run when this constructor
    	// body executes, so a null argument falls back to a non-null listener.
    	if(locationListener==null)
    		this.locationListener = defaultLocationListener;
    	else
    		this.locationListener = locationListener;
    }

    //默认LocationListener
	LocationListener defaultLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			/**
			OUT_OF_SERVICE -服务区域以外
			AVAILABLE -有效
			TEMPORARILY_UNAVAILABLE -暂时不可用
			Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
			*/
			Log.d("debug -->>", "Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数...");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			//Provider被enable时触发此函数,比如GPS被打开
			Log.d("debug -->>", "Provider被enable时触发此函数，比如GPS被打开...");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			//Provider被disable时触发此函数,比如GPS被关闭
			Log.d("debug -->>", "Provider被disable时触发此函数，比如GPS被关闭...");
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// A rejected fix is only logged, so the location and timestamp stored earlier stay in
			// MyApplication.
			if (location != null) {
				
				if (!Utils.isValidLocation(location)) {
			        String msg = "经判断,定位信息不在中国境内 lon == "
			        				+ location.getLongitude() + ", lat == " + location.getLatitude();
			        MyLog.e(TAG, msg);
			        
			        return;
				} 
				
				MyApplication instance = MyApplication.getInstance();
				instance.setLocation(location);
				instance.setLocationLastTimeMillis(System.currentTimeMillis());
			}
		}
	};
	
	
	
	/**
	 * 	开始定位
	 */
	public void startLocation() {
		MyLog.d("debug -->>", "startLocation .. in ..");
		try{
			Criteria criteria = initCriteria();
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Passing true makes getBestProvider consider only enabled providers. Any exception
			// from here on is printed, and no updates are requested.
			String providerGPS = locationManager.getBestProvider(criteria, true);
			//注册监听器,最小时间间隔0毫秒,最小位移变化50米
			locationManager.requestLocationUpdates(providerGPS,0, 50,locationListener);

			// The no-argument start always records minTime as 0, matching the zero interval it
			// requests.
			minTime = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	//开始定位
	public void startLocation(long minTime) {
		MyLog.d("debug -->>", "startLocation .. in .. minTime == " + minTime);
		try{
			// A non-null locationManager means updates are already requested, so nothing changes;
			// call stopLocation first to apply a new interval.
			if(locationManager!=null){
			}else{
				Criteria criteria = initCriteria();
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				String providerGPS = locationManager.getBestProvider(criteria, true);
				//注册监听器,最小时间间隔为minTime毫秒
				locationManager.requestLocationUpdates(providerGPS,minTime, 0,locationListener);
				GpsLocationManager.minTime = minTime;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
     * 获取Criteria对象
     * @return Criteria 设置查询条件
     */
    private Criteria initCriteria(){
		Criteria criteria = new Criteria();
		// 设置定位精确度  Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求海拔
		criteria.setAltitudeRequired(false);
		// 设置是否要求方位  
		criteria.setBearingRequired(true);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(true);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		return criteria;
	}
    
    
    public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {

		// Only changes the recorded value shared across instances; updates are not re-registered.
		GpsLocationManager.minTime = minTime;
	}
    
	
	/**
	 * 	停止定位
	 */
	public void stopLocation() {
		MyLog.e("debug -->>", "GpsLocationManager .. stopLocation ..");
		try{
			if (locationManager != null)  {
				locationManager.removeUpdates(locationListener);
			}
			
			// Clearing this lets a later startLocation(long) register again instead of returning
			// early.
			locationManager = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	
	
	/**
	 * Returns true when there is no instance, or when stopping succeeds and the instance is
	 * cleared. Returns false if stopLocation throws, leaving the instance in place.
	 */
	public static boolean getInstanceAndToStop(Context context) {
		if (null != instance) {
			try {
				instance.stopLocation();
			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}
			instance = null;
		}
		
		return true;
	}
    
}
