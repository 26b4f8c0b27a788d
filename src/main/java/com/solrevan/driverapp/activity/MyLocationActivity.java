/*
 * Shows the driver's own position on a map, finds nearby drivers and shows them as markers and as
 * a list, and plans a driving route to a stored guest position when there is one. The location
 * client sends each fix to MyLocationListenner. It stores myLatLng, centres the map on the first
 * fix, asks for drivers and starts a reverse geocode, whose address reaches the TextView through
 * UIHandler. Driver data comes back in OnGetDriverResult, which calls refreshLocationOverlay; that
 * method clears the map and then either redraws the drivers or starts a route search that
 * onGetDrivingRouteResult draws. Two timers and onResume post messages to UIHandler, and onDestroy
 * cancels the timers, the pending messages, location updates and the receivers.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.Lib_Constants;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.MyLocationAdapter;
import com.solrevan.driverapp.help.MyLocationHelp;
import com.solrevan.driverapp.model.DirverItem;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.view.PullToRefreshView;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyLocationActivity extends BaseActivity implements View.OnClickListener,
		BaiduMap.OnMarkerClickListener, PullToRefreshView.OnHeaderRefreshListener,
		AdapterView.OnItemClickListener, MyLocationHelp.MyLocationHelpCallBack,OnGetGeoCoderResultListener,
		OnGetRoutePlanResultListener {
	/**
	 * Tag for the Log calls in SDKReceiver.
	 */
	private static final String TAG = "MyLocationActivity -->>";
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	// UI相关
	private Button btnLocation, btnMap, btnList;
	private TextView tvLocation;
	private ListView listView;
	private RelativeLayout rlayMap;
	private PullToRefreshView pullView;
	/**
	 * 定位相关
	 */
	// 定位相关
	private LocationClient mLocClient;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * While true, the next fix centres the map and requests drivers; the locate button sets it
	 * back to true.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	private SDKReceiver mReceiver;// 用来接收广播信息，处理各种网络状态信息
	/**
	 * Each pass of the loop in drawPopOnBaiduMap overwrites this, so it holds only the last marker
	 * added.
	 */
	private Marker mMarkerA;
	private OverlayOptions ooA = null;
	/**
	 * Null until the first fix arrives; refreshLocationOverlay does nothing while it is null.
	 */
	private MyLocationData locData = null;
	/**
	 * Position of the latest fix, null until one arrives; getBackToCityDriverList sends no request
	 * while it is null.
	 */
	private LatLng myLatLng=null;
	
	private MyLocationHelp help;
	private MyApplication app = null;
	private LocationReceiver receiver;
	/**
	 * Current drivers, or null when none were returned; both list rows and marker z-indexes are
	 * positions in it.
	 */
	private List<DirverItem> list = null;
	private MyLocationAdapter adapter;
	/**
	 * True between onPause and onResume, which stops refreshLocationOverlay from touching the map
	 * while the screen is hidden.
	 */
	private boolean isPause = true;
	/**
	 * Time in ms of the last refresh started by LocationReceiver; 0 lets the first broadcast
	 * refresh at once.
	 */
	private long lastLocationReceiverTime = 0;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * UIHandler codes: msg_1 shows the address, MSG_2 stops screen measuring, MSG_3 restarts
	 * location and refreshes, MSG_4 requests drivers.
	 */
	private final int msg_1 = 1;
	private final int MSG_2 = 2;
	private final int MSG_3 = 3;
	private final int MSG_4=4;
	/**
	 * Stays 0 until the measuring timer sees both bars laid out; it sizes the adapter that is
	 * shown when there are no drivers.
	 */
	private int LAYOUT_HEIGHT = 0;
	/**
	 * 60秒获取司机的UI层面定时器
	 */
	private Timer getDriverBackCitytimer;

	/**
	 * 60秒获取司机定时任务
	 */
	private TimerTask getDriverBackCityTimerTask;
	
	private UtilTools ut;
	
	
	// 创建 地理编码 检索实例
    private GeoCoder mSearch = null;
    
    /**
     * 创建 驾车编码 检索实例
     */
    RoutePlanSearch mSearchpath=null;
    
    /**
     * 驾车路线规划相关
     */
    RouteLine route = null;
    /**
     * Holds the overlay of the last route drawn by onGetDrivingRouteResult.
     */
    OverlayManager routeOverlay = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) this.getApplication();
		setContentView(R.layout.activity_mylocation);
		// init must run before startLocation, because startLocation uses mBaiduMap, which init
		// sets.
		init();
		// 设置可以开始定位
		Lib_Constants.isMyLocationActivityStartLocation = false;
		isPause = false;
		lastLocationReceiverTime = 0;
		ut=new UtilTools(this);
		startLocation();
		
	}

	/**
	 * Registers this activity for geocoder and route search results, binds the views and
	 * listeners, and starts both timers, so the first MSG_4 comes 60 seconds after onCreate.
	 */
	private void init() {
		// 初始化搜索模块，注册事件监听，逆地理编码
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        //配置路径规划
        mSearchpath = RoutePlanSearch.newInstance();
        mSearchpath.setOnGetRoutePlanResultListener(this);
		
		// Passing this as the callback makes driver results come back through OnGetDriverResult.
		help = new MyLocationHelp(this, this);
		mMapView = (MapView) findViewById(R.id.mapview_activity_mylocation);
		mBaiduMap = mMapView.getMap();
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		
		btnLocation = (Button) findViewById(R.id.btn_activity_map_location);
		btnMap = (Button) findViewById(R.id.btn_activity_mylocation_mode_map);
		// The map mode is shown first, so its button starts disabled; onClick swaps the two
		// buttons.
		btnMap.setEnabled(false);
		btnList = (Button) findViewById(R.id.btn_activity_mylocation_mode_list);
		tvLocation = (TextView) findViewById(R.id.tv_activity_map_location);
		listView = (ListView) findViewById(R.id.list_activity_mylocation);
		pullView = (PullToRefreshView) findViewById(R.id.pullview_activity_mylocation);
		rlayMap = (RelativeLayout) findViewById(R.id.rlay_activity_mylocation);
		
		mBaiduMap.setOnMarkerClickListener(this);
		btnLocation.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnList.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		pullView.setOnHeaderRefreshListener(this);
		tvLocation.setText("当前位置:获取中...");
		// 获取界面总高度
		startCalScreen();
		// 开启60秒获取司机任务，更新司机状态
		startDriverBackCityTimerTask();
	}

	private void startLocation() {
		// A static flag guards this method, so the location client is built and started only once
		// while the flag is true. onCreate and the locate button set it back to false first, which
		// makes the next call stop the current client and build and start a new one.
		if (!Lib_Constants.isMyLocationActivityStartLocation) {
			// 开启定位图层
			mBaiduMap.setMyLocationEnabled(true);
			
			// Zoom level 14 is set again each time the location client is rebuilt.
			MapStatusUpdate factory=MapStatusUpdateFactory.zoomTo(14);
			mBaiduMap.setMapStatus(factory);
			
			// 定位初始化
			if (mLocClient != null) {
				// The old client is stopped before it is replaced, so it no longer sends fixes to
				// myListener.
				mLocClient.stop();
			}
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			// 打开gps
			option.setOpenGps(true);
			// 设置坐标类型
			option.setCoorType("bd09ll");
			// 设置发起定位请求的时间间隔为20000ms
			option.setScanSpan(20000);
			mLocClient.setLocOption(option);
			mLocClient.start();
			
			// 开启定位
			Lib_Constants.isMyLocationActivityStartLocation = true;
		}
	}

	/**
	 * 百度地图标记点击监听事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// drawPopOnBaiduMap gives each marker its list position as z-index. For example, the third
		// driver gets z-index 2, and tapping it opens list.get(2). The bound check covers a list
		// that has shrunk or become null since the markers were drawn.
		if (list != null && marker.getZIndex() < list.size()) {
			showTakePhoneDialog(list.get(marker.getZIndex()).driverName,
					list.get(marker.getZIndex()).driverTel);
		}
		return false;
	}

	/**
	 * 获取屏幕高度，操作过程是异步执行，未找到onResume执行的时机，所以获取高度就放在oncreate中处理
	 */
	private void startCalScreen() {
		// The task runs on the Timer's own thread, not the main thread, so it hands off to
		// UIHandler to stop itself.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// 控制View距离屏幕高度
				int topHeight = MyLocationActivity.this.findViewById(
						R.id.mylocation_topbar).getHeight();
				int btmHeight = MyLocationActivity.this.findViewById(
						R.id.activity_order_bottom).getHeight();
				LAYOUT_HEIGHT = MyLocationActivity.this.getScreenHeight()
						- topHeight - btmHeight;
				// The views may not be laid out yet, so this task polls every 200 ms until both
				// bars have a height. For example, a screen of 1920 minus a top bar of
				// 120 minus a bottom bar of 150 gives 1650. MSG_2 then cancels the timer from the
				// main thread.
				if (topHeight != 0 && btmHeight != 0) {
					MyLocationActivity.this.UIHandler
							.sendEmptyMessage(MyLocationActivity.this.MSG_2);
				}
			}
		};
		// First run after 200 ms, then every 200 ms until MSG_2 cancels it.
		timer.schedule(timerTask, 200, 200);
	}

	/**
	 * Called from MSG_2 and again from onDestroy; calling cancel on a Timer or TimerTask a second
	 * time has no effect.
	 */
	private void stopCalScreen() {
		timerTask.cancel();
		timer.cancel();
	}

	/**
	 * 开启60秒获取司机任务，更新UI列表
	 */
	private void startDriverBackCityTimerTask() {
		// The task only posts MSG_4, so the driver request itself runs on the main thread.
		getDriverBackCitytimer = new Timer();
		getDriverBackCityTimerTask = new TimerTask() {
			@Override
			public void run() {
				UIHandler.sendEmptyMessage(MSG_4);
			}
		};
		// 延迟60秒开始，之后每60秒执行一次
		getDriverBackCitytimer.schedule(getDriverBackCityTimerTask, 60000,
				60000);
	}

	/**
	 * 停止60秒获取司机任务，更新UI列表
	 */
	private void stopDriverBackCityTimerTask() {
		// Setting the fields to null makes a later call a no-op.
		if (getDriverBackCityTimerTask != null) {
			getDriverBackCityTimerTask.cancel();
			getDriverBackCityTimerTask = null;
		}
		if (getDriverBackCitytimer != null) {
			getDriverBackCitytimer.cancel();
			getDriverBackCitytimer = null;
		}
	}

	/**
	 * Called from every onStart; the receiver objects are created once and then reused.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.LOCATION_SUCCESS");
		if (receiver == null) {
			receiver = new LocationReceiver();
		}
		// 开启广播
		registerReceiver(receiver, filter);

		
		IntentFilter iFilter = new IntentFilter();
		// Error actions that SDKReceiver only logs.
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		if (mReceiver == null) {
			mReceiver = new SDKReceiver();
		}
		registerReceiver(mReceiver, iFilter);
	}

	/**
	 * Called from onDestroy to unregister both receivers.
	 */
	private void destoryReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * 将司机显示到百度地图上面
	 */
	private void drawPopOnBaiduMap() {
		if (list != null && list.size() >= 0) {
			// Each driver becomes one marker, with z-index equal to its list position, which
			// onMarkerClick depends on.
			for (int i = 0; i < list.size(); i++) {
				DirverItem info = list.get(i);
				LatLng latLng = new LatLng(info.getLatitude(),
						info.getLongitude());
				
				MyLog.e("TTTTTT", latLng.latitude+";lon:"+ latLng.longitude);
				
				// A status that contains "班车" picks the green icon with bottom gravity; a null
				// status counts as an empty string and gets the free-driver icon.
				boolean isLeader = (info.driverStatus == null ? "" : info.driverStatus)
						.indexOf("班车") > -1;
				ooA = new MarkerOptions().position(latLng)
						.icon(getDrawableFromView(info.driverName,info.driverTel,isLeader))
						.zIndex(i).draggable(true);
				mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
				MyLog.d("refreshLocationOverlay", "mMarkerA设置完成");
			}
		}
	}

	/**
	 * 刷新地图覆盖物，并规划到客户位置的驾车路线
	 * @param ll
	 */
	private void refreshLocationOverlay(LatLng ll) {
		// Does nothing while paused or before the first fix. mBaiduMap.clear removes every
		// overlay, the driver markers and any earlier route included, before one of them is
		// redrawn.
		if (!isPause) {
			mBaiduMap.clear();
			if (locData !=null) {
				// With no guest position stored (null, or the "null" default), the drivers are
				// drawn and listed; with one, only the route below is searched.
				if(getStringFromShared("sp_guest_loc", "null")==null || getStringFromShared("sp_guest_loc", "null").equals("null")){
					MyLog.d("refreshLocationOverlay", "进入方法调用driverBackCityList()");
					driverBackCityList();
				}
				
				try{
					/**
					 * 路径规划
					 */
					// 客户的经纬度
					String str="";
					str=getStringFromShared("sp_guest_loc", "null");
					MyLog.e("-----MyLocation客户经纬度-----", str);
					
					MyLog.e("MyLocation司机经纬度(out)", myLatLng.latitude+";lon:"+ myLatLng.longitude);
					if(!str.equals("null")){
						
						   double lon=0.0;//经度
						   double lat=0.0;//纬度
						   
						   // The stored text is "longitude,latitude"; for example "116.40,39.91"
						   // gives lon 116.40 and lat 39.91. A missing second part or text that is
						   // not a number throws and ends in the catch.
						   String[] strs=str.trim().split(",");
						   lon=Double.parseDouble(strs[0]);
						   lat=Double.parseDouble(strs[1]);
						   
						   MyLog.e("MyLocation客户经纬度", lat+";lon:"+ lon);
						   
						   LatLng guestLatLng=new LatLng(lat, lon);//用户的经纬度
						   //设置起终点信息，对于tranist search 来说，城市名无意义
						   PlanNode enNode=PlanNode.withLocation(guestLatLng); 
						   MyLog.e("en-Node", enNode+"");
						   // The route starts at the driver's last fix. myLatLng is null until the
						   // first fix arrives, and that case also ends in the catch.
						   PlanNode stNode=PlanNode.withLocation(myLatLng);
						   MyLog.e("st-Node", stNode+"");
						   MyLog.e("MyLocation司机经纬度(in)", myLatLng.latitude+";lon:"+ myLatLng.longitude);
						   // The route arrives later in onGetDrivingRouteResult.
						   mSearchpath.drivingSearch(new DrivingRoutePlanOption()
						   .from(stNode)
						   .to(enNode));
						   
						   MyLog.e("驾驶路线", mSearchpath.drivingSearch(new DrivingRoutePlanOption()
						   .from(stNode)
						   .to(enNode))+"");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	private int getDriverState() {
		// Returns 1 when sp_is_backtocity is true and 2 otherwise; getBackToCityDriverList sends
		// this value with the driver request.
		return getBooleanFromShared("sp_is_backtocity", false) ? 1 : 2;// 司机是否回城
		// 1:空城市
		// 2:重城市
	}

	
	/**
	 * Builds a marker icon from the pop_mark layout. Measuring with UNSPECIFIED lets the view take
	 * its natural size, and the layout at 0,0 fixes its bounds so the drawing cache can be
	 * captured as the bitmap.
	 */
	public BitmapDescriptor getDrawableFromView(String name,String tel,boolean isLeader){
		View view = LayoutInflater.from(this).inflate(R.layout.pop_mark, null);
		final TextView tvPop = (TextView) view.findViewById(R.id.tv_pop_mark);
		tvPop.setText(name);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				takePhone(tel);
			}
		});
		if (isLeader) {
			tvPop.setBackgroundResource(R.drawable.green_mark_hg);
			tvPop.setGravity(Gravity.BOTTOM);
		} else {
			tvPop.setBackgroundResource(R.drawable.driver_free);
			tvPop.setGravity(Gravity.CENTER);
		}
		view.setDrawingCacheEnabled(true);
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(),
				view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap newbmp = view.getDrawingCache();
		
		return BitmapDescriptorFactory.fromBitmap(newbmp);
	}
	
	public Bitmap getBitmapFromView(View view) {
		// The old cache is thrown away first, so the bitmap reflects the new measure and layout.
		view.destroyDrawingCache(); // 禁用此view的绘制cache
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); // 自动测量view的大小
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()); // 一般是0,0

		view.setDrawingCacheEnabled(true); // 开启绘制view的cache
		return view.getDrawingCache(true); // 获取 图片
	}

	// 弹出是否拨打电话对话框
	void showTakePhoneDialog(String name, final String tel) {
		// The positive button dials tel through takePhone; the negative button has no listener and
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定呼叫\"" + name + "\"?");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						takePhone(tel);
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Ignores the view argument, so resetOverlay can pass null.
	 */
	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	/**
	 * Removes every overlay, the route included, and redraws markers from the current list.
	 */
	public void resetOverlay(View view) {
		clearOverlay(null);
		drawPopOnBaiduMap();
	}

	@Override
	public void OnGetDriverResult(List<DirverItem> listDriver) {
		// An empty or null result sets list to null, so the refresh shows the empty list adapter
		// and no markers.
		if (listDriver != null && listDriver.size() != 0) {// 有司机数据
			list = listDriver;
			MyLog.d("refreshLocationOverlay", "list赋值");
		} else {
			if (list != null) {
				list.clear();
			}
			list = null;
		}
		// The refresh is skipped while paused or before the first fix.
		refreshLocationOverlay(myLatLng);
	}

	/**
	 * With drivers, it builds a new adapter and draws the markers. Without them, it builds an
	 * adapter with no data and gives it LAYOUT_HEIGHT, and any exception in that path is ignored.
	 */
	public void driverBackCityList() {
		if (list != null && list.size() != 0) {
			try {
				adapter = new MyLocationAdapter(MyLocationActivity.this, list);
				listView.setAdapter(adapter);
				MyLog.d("refreshLocationOverlay", "进入方法调用drawPopOnBaiduMap()");
				drawPopOnBaiduMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			listView.setVisibility(View.VISIBLE);
		} else {
			try {
				adapter = new MyLocationAdapter(MyLocationActivity.this, null);
				adapter.setHeight(LAYOUT_HEIGHT);
				listView.setAdapter(adapter);
			} catch (Exception e) {
			}
			listView.setVisibility(View.VISIBLE);
			MyLog.d("refreshLocationOverlay", "list==null");
		}
	}

	@Override
	protected void onPause() {
		// 地图生命周期管理
		mMapView.onPause();
		// The map stays hidden until onResume shows it again.
		mMapView.setVisibility(View.GONE);
		// From here on, refreshes coming from broadcasts, timers or pull refresh leave the map
		// alone.
		isPause = true;
		super.onPause();
	}

	@Override
	protected void onStart() {
		// Receivers are registered each time the screen starts.
		registerReceiver();
		super.onStart();
	}

	@Override
	protected void onResume() {
		mMapView.setVisibility(View.VISIBLE);
		mMapView.onResume();
		// Cleared before MSG_3 is posted, so the refresh that MSG_3 starts is allowed to run.
		isPause = false;
		if (UIHandler != null) {//参数设置为msg_3，直接计算定位时间，初始化定位不用1
			UIHandler.sendEmptyMessageDelayed(MSG_3, 1000);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		stopCalScreen();
		// 停止定时任务
		stopDriverBackCityTimerTask();
		// Drops messages still pending, such as the MSG_3 that onResume posts, so none of them starts
		// location again after this screen is gone.
		UIHandler.removeCallbacksAndMessages(null);
		Lib_Constants.isMyLocationActivityStartLocation = false;
		if (mLocClient != null) {// 关闭定位图层
			// Each teardown step has its own try, so a failure in one step does not skip the ones
			// after it, including destoryReceiver.
			try {
				mLocClient.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mBaiduMap != null) {
			try {
				mBaiduMap.setMyLocationEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mMapView != null) {
			try {
				mMapView.onDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		destoryReceiver();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// List mode hides the map layout and shows the pull view, and map mode does the opposite;
		// the button for the mode now shown is disabled.
		switch (v.getId()) {
		case R.id.btn_activity_mylocation_mode_list:
			btnList.setEnabled(false);
			btnMap.setEnabled(true);
			rlayMap.setVisibility(View.GONE);
			pullView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_activity_mylocation_mode_map:
			btnList.setEnabled(true);
			btnMap.setEnabled(false);
			rlayMap.setVisibility(View.VISIBLE);
			pullView.setVisibility(View.GONE);
			break;
		case R.id.btn_activity_map_location:
			// Resetting both flags makes the next fix recentre the map and request drivers, and
			// makes startLocation rebuild the client.
			isFirstLoc = true;
			Lib_Constants.isMyLocationActivityStartLocation = false;
			getBackToCityDriverList();
			MyLog.d("**********MyLocationActivity onClick btn_activity_map_location");
			startLocation();		
			refreshLocationOverlay(myLatLng);
			break;
		default:
			break;
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 1秒后刷新
		pullView.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullView.onHeaderRefreshComplete("更新于:"
						+ new Date().toLocaleString());
				pullView.onHeaderRefreshComplete();
				MyLog.d("**********MyLocationActivity onHeaderRefresh");
				getBackToCityDriverList();
				refreshLocationOverlay(myLatLng);
			}
		}, 1000);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		// The checks cover a list that is null or shorter than the rows the adapter still shows.
		if (list != null && position > -1 && list.size() > position
				&& list.get(position) != null) {
			showTakePhoneDialog(list.get(position).driverName,
					list.get(position).driverTel);
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there even for messages
	 * that timer threads post.
	 */
	final Handler UIHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				// obj is the address set in onGetReverseGeoCodeResult.
				tvLocation.setText("当前位置:"+msg.obj.toString());
				break;
			case MSG_2:
				stopCalScreen();
				break;
			case MSG_3:
				startLocation();
				MyLog.d("**********MyLocationActivity MSG_3");
				refreshLocationOverlay(myLatLng);
				break;
			case MSG_4:
				// 更新地图上司机位置
				getBackToCityDriverList();
				break;
			default:
				break;
			}
		};
	};

	public void getBackToCityDriverList() {
		// Drivers are only requested when no guest position is stored and a fix exists; the answer
		// comes back through OnGetDriverResult.
		if(getStringFromShared("sp_guest_loc", "null")==null || getStringFromShared("sp_guest_loc", "null").equals("null")){
			if(myLatLng !=null){
				help.execGetDriverTask(ut.getHttpUrl(),getApplicationVersion(), getDriverBh(),
						myLatLng.longitude, myLatLng.latitude, getDriverState(), 10, 5);
			}
		}
		
	}

	/**
	 * 定位接收接收器
	 * 
	 * @ClassName: LocationReceiver
	 */
	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.LOCATION_SUCCESS")) {
				long nowLongtime = (new Date()).getTime();
				
				// Refreshes at most once every 60 seconds. For example, with the last refresh at
				// 100000 ms, a broadcast at 150000 is skipped because 160000 is not less than
				// 150000, while one at 160001 refreshes and stores 160001.
				if ((lastLocationReceiverTime + 60000) < nowLongtime) {
					MyLog.d("**********MyLocationActivity LocationReceiver" + "时间到60秒；"
							+ "nowLongtime：" + nowLongtime
							+ "；lastLocationReceiverTime："
							+ lastLocationReceiverTime);
					
					refreshLocationOverlay(myLatLng);
					lastLocationReceiverTime = nowLongtime;
				}else {
					MyLog.d("**********MyLocationActivity LocationReceiver" + "时间没到60秒；"
							+ "nowLongtime：" + nowLongtime
							+ "；lastLocationReceiverTime："
							+ lastLocationReceiverTime);
				}
			}
		}
	}
	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix, or a map view that is gone, is ignored.
			if (location == null || mMapView == null)
				return;
			locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			
			
			
			 // Updated on every fix, which arrives about every 20 seconds given the scan span set
			 // in startLocation.
			 myLatLng = new LatLng(location.getLatitude() ,
			 location.getLongitude());//根据经纬度求位置
			
			// Only the first fix after a reset recentres the map and requests drivers; later fixes
			// just move the location dot.
			if (isFirstLoc) {
				isFirstLoc = false;
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatLng);
				mBaiduMap.animateMapStatus(u);
				getBackToCityDriverList();
			}
			 // Every fix starts a reverse geocode, and its address updates the location text.
			 mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(myLatLng));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	

	public class SDKReceiver extends BroadcastReceiver {

		/**
		 * 广播接收者，监听网络错误信息
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs; no state in the activity changes.
			String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (action
					.equals("permission check error")) {
				Log.i(TAG, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
			} else if (action
					.equals("network error")) {
				Log.i(TAG, "网络出错");
			}
		}
	}
	
	//地理编码回调
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}
	//反地理编码回调
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// The address is handed to UIHandler, so the TextView is updated on the main thread. A failed
		// search carries no address and leaves the text as it is.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		Message msg1 = UIHandler.obtainMessage();

		msg1.obj = result.getAddress();
		msg1.what = msg_1;
		UIHandler.sendMessage(msg1);
	}
	//驾车路线回调
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// Only a result without an error is drawn, and the first route line is used. Setting the
		// overlay as the marker listener replaces this activity's onMarkerClick, so tapping a
		// marker no longer opens the call dialog after a route has been drawn. zoomToSpan fits the
		// map to the route.
		if (result.error == SearchResult.ERRORNO.NO_ERROR){
	        	route= result.getRouteLines().get(0);
	            DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
	            routeOverlay = overlay;
	            mBaiduMap.setOnMarkerClickListener(overlay);
	            overlay.setData(result.getRouteLines().get(0));
	            overlay.addToMap();
	            overlay.zoomToSpan();
	        }
	}
	
	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {
	}
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
	}
	
}
