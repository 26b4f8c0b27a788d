/*
 * Lists the driver's income records for one period, with paging through a footer row. The period
 * is chosen by the title passed in the intent. onCreate binds the views, then starts InitTask for
 * the first page if the network is available; getTypeByTitle maps the title to the period code
 * sent to the server. InitTask fetches one page, parses it with json2List, and then either
 * installs a fresh SimpleAdapter or appends to list. It advances page only after a full page of 40
 * rows. Tapping the footer row starts an appending load, and tapping a record opens
 * TransDetailActivity with its order number.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInComeActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private UtilTools tools;
	private TextView tvNone;
	private ListView listView;
	private SimpleAdapter  adapter;
	/**
	 * Rows currently shown. The field is null until a load succeeds; the first load replaces it
	 * and later loads append to it.
	 */
	private List<Map<String, Object>> list;
	private View btView;
	private TextView btViewLoadMore;
	private LinearLayout btViewLoading;
	
	private String title ;
	
	/**
	 * Page to request next, raised only when a load returns a full page.
	 */
	private int page=1;
	
	/**
	 * The latest load, kept so onDestroy can cancel it.
	 */
	private InitTask task;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myincome);
		init();
		if(isNetWorkAvailable(this)){
			task = new InitTask(false);
			task.execute(getTypeByTitle(title));
		}else {
			showToast("网络不可用");
		}
	}

	
	
	private void init() {
		tools = new UtilTools(this);
		// Must run before initTopBar and the first load, because both of them use title.
		getValueFromIntent();
		listView = (ListView) findViewById(R.id.listview_activity_myincome);
		btView = getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView.findViewById(R.id.linear_loading_pro);
		tvNone = (TextView) findViewById(R.id.tv_activity_myincome_none);
		listView.addFooterView(btView);
		initTopBar(title, R.drawable.ic_back, null, this);
		listView.setOnItemClickListener(this);
	}

	
	
	private void getValueFromIntent() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
	}
	
	/**
	 * Turns the reply array into row maps keyed the way the adapter expects. An empty array yields
	 * null, so callers treat it the same as no data.
	 */
	private List<Map<String, Object>> json2List(String jsonStr,int operaType) throws JSONException{
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		JSONArray jsonArray = new JSONArray(jsonStr);
		for(int i=0; i<jsonArray.length(); i++){
			
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			
			Map<String, Object> map = new HashMap<String, Object>();
			// Keeps only the part of dateTime before the first space, so "d t" is shown as "d".
			map.put("datetime", jsonObject.getString("dateTime").split(" ")[0]);
			// Amounts get a plus sign: 12.5 is shown as "+12.5".
			map.put("incomeAmount", "+"+jsonObject.getDouble("incomeAmount"));
			// The prefix added here is stripped again in onItemClick before the order number is
			// passed on.
			map.put("orderID", "单号:"+jsonObject.getString("orderID"));
			list.add(map);
		}
		if (list.size() == 0) {
			list =null;
		}
		
		return list;
	}
	
	private SimpleAdapter getAdapterByType(List<Map<String, Object>> data){
		// Maps the three row keys to the item layout's text views, in matching order.
		return new SimpleAdapter(MyInComeActivity.this, data, 
				R.layout.listitem_income, 
				new String[]{"orderID","datetime","incomeAmount"},
				new int[]{R.id.tv_listitem_income_orderid,
						R.id.tv_listitem_income_datetime,
						R.id.tv_listitem_income_amount});
	}
	
	// 1: yesterday, 2: this month, 3: all records
	private int getTypeByTitle(String strTitle){
		
		// Any title other than the two matched ones gets code 3.
		return strTitle.equals("昨日收入")?1:
			strTitle.equals("本月收入")?2:
				3;
	}
	
	private String getNoneMsgByType(int operaType){
		// Only codes 1 to 3 have their own message; any other code gets the unknown-error text.
		return operaType==1?"您昨天没有收入哦!":
			operaType==2?"有点糟，您本月都还没银子入账呢！":
				operaType==3?"抱歉,没有您的账号交易记录":
					"-_-''未知错误!";
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The footer row sits right after the last record, so position == list.size() identifies a
		// tap on it and starts an appending load.
		if(position == list.size()){
			
			task = new InitTask(true);
			task.execute(getTypeByTitle(title));
			
		}else {
			Intent intent = new Intent(MyInComeActivity.this,TransDetailActivity.class);
			
			// Strips the display prefix so that only the bare order number is passed.
			intent.putExtra("orderid", list.get(position).get("orderID").toString().replace("单号:",""));
			
			startActivity(intent);
		}
	}
	
	

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;

		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running when the screen goes (e.g. rotation) is cancelled and its progress
		// dialog closed, so neither outlives this activity.
		if (task != null) {
			task.cancel(false);
			task.proDialog.dismiss();
		}
	}

	/**
	 * Loads one page for the period code given as its only argument. isExpend true appends to the
	 * current rows, and false replaces them. Exceptions caught in the background are kept in e for
	 * onPostExecute.
	 */
	class InitTask extends AsyncTask<Integer, Integer, List<Map<String, Object>>>{

	    boolean isExpend= false;
		Exception e;
		/**
		 * The dialog is created with the task itself, so the reference that onDestroy dismisses is
		 * never null.
		 */
		ProgressDialog proDialog = new ProgressDialog(MyInComeActivity.this);
		
		 InitTask(boolean isExpend) {
			this.isExpend = isExpend ;
		}
		
		
        @Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// An earlier short or empty page may have removed the footer, so it is added back to
    		// let the spinner show.
    		if(listView.getFooterViewsCount()==0){
    			listView.addFooterView(btView);
    		}
    		
    		proDialog.setMessage("数据加载中...");
    		proDialog.show();
    		btViewLoading.setVisibility(View.VISIBLE);
    		btViewLoadMore.setVisibility(View.GONE);
    	}
		
		
		@Override
		protected List<Map<String, Object>> doInBackground(Integer... params) {
			
		
            String jsonStr = null;
            try{
                String  urlHttp = tools.getHttpUrl();
                // Sends the period code and the current page number as the two parameters.
                String getOrderCmd = CreateJsonCmd.createCmd("ORDERINCOMELIST", getDriverBh(), new String[]{params[0]+"",page+""},getApplicationVersion());
                jsonStr = CustomerHttpClient.post(urlHttp,getOrderCmd);
                if (jsonStr != null && !"".equals(jsonStr)) {
                    return  json2List(jsonStr,params[0]);
                }
            }catch (JSONException e){
                this.e= e;
                e.printStackTrace();
                
            } catch (NullPointerException e) {
            	this.e=e;
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				// This case leaves e unset, so onPostExecute treats it as no data rather than as
				// an error.
				e.printStackTrace();
			}
            return null;
		}


        @Override
    	protected void onPostExecute(List<Map<String, Object>> result) {
    		super.onPostExecute(result);
    		
    		proDialog.dismiss();
    		tvNone.setVisibility(View.GONE);
    		btViewLoading.setVisibility(View.GONE);
    		btViewLoadMore.setVisibility(View.VISIBLE);
    		
    		// A null result with e recorded is shown as an error. Otherwise it means no data: a
    		// first load clears the list and shows the period's empty message, while an appending
    		// load just ends paging.
    		if(result ==null){
    			if(e!=null){
    			showException(e);
    			}else if(!isExpend) {
    				listView.setAdapter(null);
    				listView.removeFooterView(btView);
    				tvNone.setText(getNoneMsgByType(getTypeByTitle(title)));
        			tvNone.setVisibility(View.VISIBLE);
    			}else {
    				listView.removeFooterView(btView);
    				showToast("加载完毕");
    			}
    		}else {
				if (isExpend) {
					for (Map<String, Object> item : result) {
						list.add(item);
					}
					adapter.notifyDataSetChanged();
					
				}else {
					list = result;
					adapter = getAdapterByType(list);
					listView.setAdapter(adapter);
				}
				// A page under 40 rows is the last one, so the footer is removed; a full page
				// moves page on for the next tap.
				if (result.size() < 40) {
					listView.removeFooterView(btView);
				}else {
					page++;
				}
			}
    	}
		
		
	}


}
