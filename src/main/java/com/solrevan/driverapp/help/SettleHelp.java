/*
 * Drives the settlement step for an order. It asks the server which payment types a customer may
 * use, builds popups for choosing a payment way and for showing the price rule, formats payment
 * lines, posts the settlement request and finds a local charge rule id. The two AsyncTasks show a
 * progress dialog, post through CustomerHttpClient in the background and report to
 * OnGetUserTypeListener or OnSettleListener on the UI thread. The listeners are read only when a
 * task finishes, so they must be set by then or the result is only logged. Server URL, driver
 * number and agent id come from the shared UtilTools.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StringUtils;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.util.List;
import java.util.Map;

public class SettleHelp {

	private static final String TAG = "SettleHelp";

	/**
	 * Either listener may stay null; a task that finishes without its listener logs an error and
	 * drops the result.
	 */
	private OnGetUserTypeListener typeListener;
	private OnSettleListener settleListener;

	private Context context;
	/**
	 * Supplies the server URL, driver number, agent id and toasts.
	 */
	private UtilTools tools;

	public SettleHelp(Context context, UtilTools tools) {
		this.context = context;
		this.tools = tools;
	}

	public void setOnGetUserTypeListener(OnGetUserTypeListener typeListener) {
		this.typeListener = typeListener;
	}

	public void setOnSettleListener(OnSettleListener settleListener) {
		this.settleListener = settleListener;
	}

	/**
	 * 获取用户付款类型, 用户卡的状
	 * 
	 * @param parameters
	 *            字符串数组 下标为0的是卡号,下标为1的是订单号
	 */
	public void execGetUserType(String[] parameters) {
		// parameters must hold at least two entries, card number then order id; fewer throws
		// inside doInBackground and the listener receives null.
		GetUserTypeTask task = new GetUserTypeTask();
		task.execute(parameters);
	}
	
	
	public void execSettle(String json4Settle, String payway) {
		SettleTask task = new SettleTask();
		// The pay way is stored on the task and handed back unchanged to onSettle together with
		// the server reply.
		task.setPayWay(payway);
		// json4Settle is posted exactly as given; the task does not build the command itself.
		task.execute(json4Settle);
	}

	/**
	 * 初始化付款方式弹窗
	 */
	public PopupWindow createPopup_Payway(String[] userTypes, View.OnClickListener listener) {

		/** 付款方式 布局控件 */
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.pop_payway, null);
		layWindow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		TextView tvCash = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_cash);
		TextView tvLosses = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_losses);
		TextView tvCard = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_mmbcard);

		// One shared listener receives taps on the cash, losses and member-card rows and can tell
		// them apart by view id.
		tvCash.setOnClickListener(listener);
		tvLosses.setOnClickListener(listener);
		tvCard.setOnClickListener(listener);

		/** 付款方式 popupWin */
		PopupWindow result = new PopupWindow(context);
		// Width comes from a dimension resource, and height wraps the content.
		int pop_w = context.getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		result.setWidth(pop_w);
		result.setHeight(LayoutParams.WRAP_CONTENT);
		result.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.bg_pop));
		result.setContentView(layWindow);
		// Focusable plus outside-touchable lets a tap outside the popup dismiss it; the caller
		// still has to show it.
		result.setFocusable(true);
		result.setTouchable(true);
		result.setOutsideTouchable(true);

		return result;
	}

	/**
	 * 初始化计价方法窗口
	 */
	public PopupWindow createPriceWin(int ruleType, String startTime,
			List<Map<String, Object>> list) {

		/** init layouts */
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater
				.from(context).inflate(R.layout.pop_price, null);
		layWindow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		LinearLayout layParent = (LinearLayout) layWindow
				.findViewById(R.id.lay_pop_price_parent);

		TextView tvTitle = (TextView) layWindow
				.findViewById(R.id.tv_pop_price_title);
		TextView tvTime = (TextView) layWindow
				.findViewById(R.id.tv_pop_price_time);
		TextView view = (TextView) layWindow
				.findViewById(R.id.tv_pop_price_key);
		
		/** set text */
		if(ruleType == 1){
			// Type 1 titles the popup as the mileage rule and type 2 as the time rule; any other
			// value keeps the layout's own title.
			tvTitle.setText("里程计费规则");	
		}else if(ruleType == 2){
			tvTitle.setText("时间计费规则");
		}
		tvTime.setText(startTime);
		
		/** add infos */
		if(list != null){
			
			// Each map adds one key/value row; both entries must be present, since calling
			// toString on a missing one throws.
			for (int i = 0; i < list.size(); i++) {
				LinearLayout layLine = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.line_price_info, null);
				TextView tvKey = (TextView) layLine
						.findViewById(R.id.tv_line_price_info_key);
				TextView tvValue = (TextView) layLine
						.findViewById(R.id.tv_line_price_info_value);
				Map<String, Object> map = list.get(i);
	
				tvKey.setText(map.get("key").toString());
				tvValue.setText(map.get("value").toString());
				
				layParent.addView(layLine);
			}
			
		}else{
			// A null list shows a toast, and the popup opens with no rule rows.
			tools.showToast("list == null");
		}
		
		
		/**
		 * init popupwindow
		 */
		PopupWindow result = new PopupWindow(context);
		int pop_w = context.getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		result.setWidth(pop_w);
		result.setHeight(LayoutParams.WRAP_CONTENT);
		result.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.bg_pop));
		result.setContentView(layWindow);
		result.setFocusable(true);
		result.setTouchable(true);
		result.setOutsideTouchable(true);

		return result;
	}
	
	/**
	 * payway is a ';'-separated list of codes 0 to 4. Each code becomes a labelled line carrying
	 * ruleVlaue, and the lines are joined by newlines with none after the last. For example, "0;3"
	 * with "50" gives "    现金: 50" and "    挂账: 50" on two lines, while an unknown code such as
	 * "9" stays as "9" followed by "0.0". A null payway throws.
	 */
	public String parsePayway(String payway, String ruleVlaue) {
		String result = "";
		String[] paywayStr = payway.split(";");
		String[] values = new String[paywayStr.length];
		for (int i = 0; i < paywayStr.length; i++) {
			// Default value for a code that matches no label.
			values[i] = "0.0";
			if (paywayStr[i].equals("0")) {
				paywayStr[i] = "    现金: ";
				values[i] = ruleVlaue;
			} else if (paywayStr[i].equals("1")) {
				paywayStr[i] = "  会员卡: ";
				values[i] = ruleVlaue;
			} else if (paywayStr[i].equals("2")) {
				paywayStr[i] = "  代金券: ";
				values[i] = ruleVlaue;
			} else if (paywayStr[i].equals("3")) {
				paywayStr[i] = "    挂账: ";
				values[i] = ruleVlaue;
			} else if (paywayStr[i].equals("4")) {
				paywayStr[i] = "    平台: ";
				values[i] = ruleVlaue;
			}

			result += paywayStr[i] + values[i]
					+ (i == paywayStr.length - 1 ? "" : "\n");
		}
		
		return result;
	}
	
	
	
	/**
	 * 获取用户类型
	 */
	public class GetUserTypeTask extends AsyncTask<String, String, String[]> {

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(context);
			proDialog.setMessage("结算方式获取中...");
			proDialog.show();
		}

		@Override
		protected String[] doInBackground(String... params) {

			String[] result = null;

			try {
				// The GETUSERTYPE command carries agent id, card number and order id, in that
				// order.
				String cmdstr = CreateJsonCmd.createCmd("GETUSERTYPE",
						tools.getDriverBh(), new String[] {
								tools.getAgentID(), params[0], params[1] },
						Utils.getApplicationVersion(context.getResources()));

				String httpUrl = tools.getHttpUrl();
				String str = CustomerHttpClient.post(httpUrl, cmdstr);

				if (null != str) {

					// The reply is split on ';' into the payment types; a null reply or any
					// exception leaves result null.
					result = str.split(";");

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (typeListener == null) {
				MyLog.e(TAG, "获取会员结算类型时 的 typeListener 不可为空 .. in .. ");
			} else {
				typeListener.onGetUsertType(result);
			}
		}
	}
	public class SettleTask extends AsyncTask<String, Integer, String>{

		ProgressDialog proDialog;
		/**
		 * Starts empty and setPayWay ignores null, so onSettle never receives null for the pay
		 * way.
		 */
		String payWay = "";
		
		void setPayWay(String payway){
			if(payway != null){
				payWay = payway;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(context);
			proDialog.setMessage("订单结算中...");
			proDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			try {
				
				// A null URL or body becomes an empty string before posting; a failed post leaves
				// result null.
				String url = tools.getHttpUrl()==null?"":tools.getHttpUrl();
				String parm = params[0]==null?"":params[0];
				
				result = CustomerHttpClient.post(url, parm);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The reply passes through StringUtils.dealStringWithNull before the listener sees it.
			result = StringUtils.dealStringWithNull(result);
			super.onPostExecute(result);
			try {
				// The dismiss is guarded so that a failure there does not stop the listener call.
				if(proDialog!=null){
					proDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(settleListener == null){
				MyLog.e(TAG, "获取会员结算时 的 typeListener 不可为空 .. in .. ");				
			}else{
				settleListener.onSettle(result, payWay);
			}
			
		}
	}
	
	
	/************************************ 监听接口 *******************************************/
	// 获取到结算方式
	public interface OnGetUserTypeListener {
		public void onGetUsertType(String[] result);
	}
	//进行结算
	public interface OnSettleListener {
		public void onSettle(String result, String payway);
	}
	
	
	/**
	 * Reads the order's start_time from mileage_resume, then takes the first charge_rule_time row,
	 * ordered by start_time, whose range contains it, or else any one row of charge_rule_time.
	 * Returns null when nothing is found or a query fails.
	 */
	public String getChargeruleidByOrderID(String orderid){
		
		String chargeruleid = null;
		
		MySQLiteOpenHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			
			dbHelper = new MySQLiteOpenHelper(context);
			db = dbHelper.getReadableDatabase();
			
			String st = "select start_time from mileage_resume where order_id = ?;";
			cursor = db.rawQuery(st, new String[] { String.valueOf(orderid) });
			String startTime = null;
			if(cursor.moveToFirst()){
				startTime = cursor.getString(0);
			}
			
			// The first cursor is closed before the variable is reused, because the finally block
			// closes only the last one.
			Utils.closeDataBase(null, null, cursor);
			
			if(startTime == null){
				// A missing start time is only logged; the rule lookup still runs.
				MyLog.e(TAG, "getChargeruleidByOrderID .. start_time 不可以为空 .. in .. ");
			}
			//获取计价规则
			st = "select id from charge_rule_time where start_time <= ? " +
					"and end_time >= ? order by start_time;";
			cursor = db.rawQuery(st, new String[] { String.valueOf(startTime), String.valueOf(startTime) });
			if(cursor.moveToFirst()){
				chargeruleid = cursor.getString(0);
			}else{
				Utils.closeDataBase(null, null, cursor);
				// Fallback when no range matches: take whichever row the table returns first.
				st = "select id from charge_rule_time limit 1;";
				cursor = db.rawQuery(st, null);
				if(cursor.moveToFirst()){
					chargeruleid = cursor.getString(0);
				}
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Closes the last cursor, the database and the helper.
			Utils.closeDataBase(dbHelper, db, cursor);
		}
		return chargeruleid;
	}
	
}
