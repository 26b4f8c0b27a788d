/*
 * Wraps a Context to read and write settings in the private "dj_driver" SharedPreferences file,
 * build server URLs, show a reused Toast, build one-button and two-button PopupWindow dialogs, and
 * count or delete rows in the app's SQLite database. The config getters treat the text "null" as
 * "not set". They pass "null" as the default, so a missing key and a stored "null" both fall back
 * to a resource or a MyConstants value. Every instance URL method goes through getIP, getPort and
 * getProjectName, so changing those preferences redirects all of them at once.
 */
package com.solrevan.driverapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrevan.driverapp.Lib_Constants;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;

import java.util.Calendar;

public class UtilTools {

	private static final String TAG = "UtilTools -->>";
	/**
	 * Every instance method uses this for preferences, resources, layout inflation, Toasts and
	 * database helpers.
	 */
	private Context context;
	/**
	 * This is kept between calls so that showToast replaces the text of one Toast instead of
	 * stacking new ones.
	 */
	private Toast mToast;
	
	public UtilTools(Context context) {
		this.context = context;
	}

	//从Shared 获取配置参数
	public String getDriverBh(){	
		// This reads with an empty default, unlike the config getters, which use "null" as their
		// missing marker.
		return getStringFromShared("sp_driverbh","");
	}
	public String getIP() {
		// A stored empty string is not "null", so it is returned as is rather than falling back to
		// R.string.ip.
		return !"null".equals(getStringFromShared(Lib_Constants.SP_STR_CONFIG_IP,"null")) ? getStringFromShared(Lib_Constants.SP_STR_CONFIG_IP,"null"): context.getResources().getString(R.string.ip);
	}
	public String getPort() {
		return !"null".equals(getStringFromShared(Lib_Constants.SP_STR_CONFIG_PORT,"null")) ? getStringFromShared(Lib_Constants.SP_STR_CONFIG_PORT,"null"): MyConstants.system_Http_Port;
	}
	public String getProjectName() {
		return !"null".equals(getStringFromShared(Lib_Constants.SP_STR_CONFIG_PRJNAME,"null")) ? getStringFromShared(Lib_Constants.SP_STR_CONFIG_PRJNAME,"null"):MyConstants.project_name;
	}
	//支付宝支付
	public String getAlipayUrl(){
		return "http://" + getIP() + ":" + getPort() + "/" 
				+ getProjectName() + "/aliPayService/aliPaycheck.do?";
	}
	//获取更新Url
	public String getUpdateUrl(String prjNum){
		// prjNum becomes a path segment; for example, prjNum 7 gives .../APPLink/7/driver.json.
		return "http://" + getIP() + ":" + getPort() + "/" + getProjectName() + "/APPLink/"+prjNum+"/driver.json";
	}
	//获取公告Url
	public String getNoticeUrl(){
		// The URL ends with "nid=" so the caller appends the notice id.
		return "http://" + getIP() + ":" + getPort() + "/"
				+ getProjectName() + "/driverService/notice.do?nid=";
	}
	//系统Url
	public String getHttpUrl() {
		return "http://" + getIP() + ":" + getPort() + "/"
				+ getProjectName() + "/driverService/driver.do?";
	}
	//图片Url
	public String getIMGUrl() {
		// This holds only the scheme, host and port, with no project name or trailing slash;
		// callers append the rest of the path.
		return "http://" + getIP() + ":" + getPort();
	}
	//常见问题Url
	public String getFrequestionUrl() {
		return "http://" + getIP() + ":" + getPort() + "/"
				+ getProjectName() + "/driverService/faq_driver.do?isMobile=1";
	}
	//获取agentiD
	
	public String getAgentID(){
		// This falls back to MyConstants.config_agentid under the same "null" rule as the other
		// config getters.
		return !"null".equals(getStringFromShared(Lib_Constants.SP_STR_CONFIG_AGENTID,"null")) ? getStringFromShared(Lib_Constants.SP_STR_CONFIG_AGENTID,"null"): MyConstants.config_agentid;

	}
	//调试输出 url
	public static void printUrl(String url, String cmd){
		Log.d("debug -->>", "url == "+url + "content=" + cmd);
	}
	
	//用于显示短提示
	public void showToast(String msg){
		// The first call creates the Toast. Later calls reuse it, resetting its text and duration,
		// so a new message replaces the one on screen.
		if(mToast == null){
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();	
	}
	//取消短提示
	public void cancelToast(){
		// This does nothing before the first showToast.
		if(mToast != null){
			mToast.cancel();
		}
	}
	

	//写入Shared 数据  支持 bool， String ，int
	public void writeObjectToShared(String itenName, Object obj){
		// All readers below use this same file name and mode, so they see what is written here.
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A null value or any type other than these three is ignored, but commit still runs with
		// nothing changed.
		if(obj instanceof Boolean){
			editor.putBoolean(itenName, (Boolean)obj);
		}else if (obj instanceof String) {
			editor.putString(itenName, (String)obj);
		}else if (obj instanceof Integer) {
			editor.putInt(itenName, (Integer)obj);
		}
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}
	
	
	
	//从Shared 读取数据
	public String getStringFromShared(String key, String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		// getString throws ClassCastException if the key holds another type, for example an
		// Integer written by writeObjectToShared.
		return sp.getString(key, defaultValue);
	}
	public Boolean getBooleanFromShared(String key, boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}
	public Integer getIntFromShared(String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}
	
	//创建 PopDialog --Style1
	@SuppressWarnings("deprecation")
	public PopupWindow createPopDialog_style1(
			String title,
			String msg,
			String strPosBtn,
			String strNegaBtn,
			View.OnClickListener l, 
			PopupWindow.OnDismissListener dismissLisener,
			boolean outSideCanCancel){
		// The layout is inflated with no parent, so its layout params are set by hand next.
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pop_dialog_style1, null);
		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		Button btn_pos = (Button)layWindow.findViewById(R.id.btn_pop_dialog_style1_pos);
		Button btn_nega = (Button)layWindow.findViewById(R.id.btn_pop_dialog_style1_nega);
		TextView tv_title = (TextView)layWindow.findViewById(R.id.tv_pop_dialog_style1_title);
		TextView tv_msg = (TextView)layWindow.findViewById(R.id.tv_pop_dialog_style1_msg);
		btn_pos.setText(strPosBtn);
		btn_nega.setText(strNegaBtn);
		tv_title.setText(title);
		tv_msg.setText(msg);
		// Both buttons share one listener, which must tell them apart by view id.
		btn_pos.setOnClickListener(l);
		btn_nega.setOnClickListener(l);
		
		// This method only configures the window; the caller still has to show it, for example
		// with showAtLocation.
		PopupWindow popDialog = new PopupWindow(this.context);
		int dialog_width = this.context.getResources().getDimensionPixelSize(R.dimen.width_66_80);;
		popDialog.setWidth(dialog_width);
		popDialog.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		// On older Android releases a PopupWindow only closes on an outside touch when it has a
		// background. That is why the drawable is set only when outSideCanCancel is true.
		if(outSideCanCancel){ //点击外部可消失时设置背景
			popDialog.setBackgroundDrawable( this.context.getResources().getDrawable(R.drawable.top_bar));
		}else {
			popDialog.setBackgroundDrawable(null);
		}
		popDialog.setContentView(layWindow);
		popDialog.setFocusable(true);
		popDialog.setTouchable(true);
		popDialog.setOutsideTouchable(outSideCanCancel);
		// The listener runs whenever the window is dismissed, however that happens.
		popDialog.setOnDismissListener(dismissLisener);
		
		return popDialog;
	}
	
	//创建 PopDialog -Style2 -----一个按钮PopDDialog
		@SuppressWarnings("deprecation")
		public PopupWindow createPopDialog_style2(
				String title,
				String msg,
				String strPosBtn,
				View.OnClickListener l, 
				PopupWindow.OnDismissListener dismissLisener,
				boolean outSideCanCancel){
			// The setup matches createPopDialog_style1 but uses the one-button layout, so the
			// listener goes only to btn_pop_dialog_style2_pos.
			RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pop_dialog_style2, null);
			layWindow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			Button btn_pos = (Button)layWindow.findViewById(R.id.btn_pop_dialog_style2_pos);
			TextView tv_title = (TextView)layWindow.findViewById(R.id.tv_pop_dialog_style2_title);
			TextView tv_msg = (TextView)layWindow.findViewById(R.id.tv_pop_dialog_style2_msg);
			btn_pos.setText(strPosBtn);
			tv_title.setText(title);
			tv_msg.setText(msg);
			btn_pos.setOnClickListener(l);
			
			PopupWindow popDialog = new PopupWindow(this.context);
			int dialog_width = this.context.getResources().getDimensionPixelSize(R.dimen.width_66_80);
			popDialog.setWidth(dialog_width);
			popDialog.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(outSideCanCancel){ //点击外部可消失时设置背景
				popDialog.setBackgroundDrawable( this.context.getResources().getDrawable(R.drawable.top_bar));
			}else {
				popDialog.setBackgroundDrawable(null);
			}
			popDialog.setContentView(layWindow);
			popDialog.setFocusable(true);
			popDialog.setTouchable(true);
			popDialog.setOutsideTouchable(outSideCanCancel);
			popDialog.setOnDismissListener(dismissLisener);
			
			return popDialog;
		}
		/*
		 * 判断数据库中 表 是否存在对应value   
		 * 支持 String 与 Integer 类型的值，其他类型抛出 NullPointerException（被捕获后返回 false）
		 */
		public boolean isExis(String tabName,  String fieldsName, Object fieldsValue){
			boolean result = false;
			MySQLiteOpenHelper dbHelper = null;
			SQLiteDatabase sd = null;
			Cursor cursor = null;
			try {
				dbHelper = new MySQLiteOpenHelper(context);
				sd = dbHelper.getReadableDatabase();
				String selectSql = null;
				String[] selectArgs = null;
				if (fieldsValue instanceof String) {
					// A String value is bound as a query argument, while the table and column
					// names are concatenated into the SQL text.
					selectSql ="select count("+fieldsName+") from "+tabName +" where "+ fieldsName+" = ?;";
					selectArgs = new String[]{fieldsValue.toString()};
				}else if (fieldsValue instanceof Integer) {
					// An Integer value is written straight into the SQL, so selectArgs stays null.
					selectSql ="select count("+fieldsName+") from "+tabName +" where "+ fieldsName+" = "+fieldsValue+";";
				}
				if(selectSql == null){
					throw new NullPointerException("isExis, \u5224\u65adDatabase\u662f\u5426\u5b58\u5728\u5bf9\u5e94\u6570\u636e\u65f6query \u8bed\u53e5 \u4e0d\u53ef\u4e3a null ... ");
				}
				cursor = sd.rawQuery(selectSql, selectArgs);
				// count always returns one row; any count above zero, such as 3 matching rows,
				// means the value exists.
				if (cursor.moveToFirst() &&cursor.getInt(0) != 0){
					return result = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// This also runs after the early return of true, closing the cursor, database and
				// helper in every case.
				Utils.closeDataBase(dbHelper, sd, cursor);
			}
			return result;			
		}
		
		//提供删除 对应表的接口
		public void clearTable(String tableName){
			MySQLiteOpenHelper dbHelper = null;
			SQLiteDatabase sd = null;
			try {
				dbHelper = new MySQLiteOpenHelper(context);
				sd = dbHelper.getWritableDatabase();
				// This deletes every row but keeps the table. Errors are only printed, and the
				// method returns normally either way.
				String clear = "delete from "+tableName;
				sd.execSQL(clear);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// There is no cursor here, so null is passed in its place.
				Utils.closeDataBase(dbHelper, sd, null);
			}
		}
		
		//获得 当前日期数据（月_日）
	public static String getFileDate(){
		Calendar cal = Calendar.getInstance();
		StringBuilder date = new StringBuilder();
		// Calendar.MONTH is zero-based, hence the +1. Nothing is zero-padded, so March 5 gives
		// "3_5".
		date.append(cal.get(Calendar.MONTH) + 1).append("_").append(cal.get(Calendar.DAY_OF_MONTH));
		return date.toString();
	}	

}
