/*
 * Shows the list of notices in pages and tracks which ones have been read. init sets up the footer
 * and starts the first LoadDataTask, and later pages are started from the footer. page advances
 * only after a full page of 10 rows. getData turns the reply into maps with the id, read flag,
 * title and push time, which NoticeAdapter displays. Opening a notice starts HtmlActivity for a
 * result, and onActivityResult marks that row read and lowers the unread counter in shared
 * preferences.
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
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.NoticeAdapter;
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

public class NoticeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Null until the first load succeeds. That load replaces it with its result, and later loads
	 * append to it.
	 */
	private List<Map<String, Object>> list = null;
	
	private ListView listView;
	private NoticeAdapter adapter;
	private TextView tvNone;
	private UtilTools tools;
	private View btView;
	private TextView btViewLoadMore;
	private LinearLayout btViewLoading;
	private int page=1;
	private LoadDataTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		init();
	}

	private void init() {
		tools = new UtilTools(this);
		initTopBar("公告", R.drawable.ic_back, null, this);
		listView = (ListView) findViewById(R.id.listview_activity_notice);
		tvNone = (TextView) findViewById(R.id.tv_activity_notice_none);
		btView = getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView.findViewById(R.id.linear_loading_pro);
		listView.addFooterView(btView);
		// No adapter is set yet; the first successful load installs one.
		listView.setAdapter(null);
		listView.setOnItemClickListener(this);
		// The text is set now but stays hidden until a first load returns nothing.
		tvNone.setText("暂无公告");
		task = new LoadDataTask(false);
		// The page number is sent as text, starting at 1.
		task.execute(page+"");
	}
	
	
	
	/**
	 * Returns null for a missing, empty or "[]" reply and for malformed JSON, so callers see a
	 * single no-data value.
	 */
	private List<Map<String, Object>> getData(String strJson){
	                if (strJson == null || "".equals(strJson) || "[]".equals(strJson.trim())) {
				return null;
			}
		List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
		
		try {
		
			JSONArray jsonArray = new JSONArray(strJson);
			
			for(int i=0;i<jsonArray.length(); i++){
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObj.getString("id"));
                                // A flag of 1 becomes the read label and any other value the
                                // unread label; onActivityResult compares rows against the read
                                // label.
                                map.put("flag", jsonObj.getInt("flag") == 1 ? "已读" : "未读");
				map.put("title", jsonObj.getString("title"));
                                map.put("date",jsonObj.getString("pushTime"));
				data.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The footer row follows the last notice, so position == list.size() means the footer was
		// tapped.
		if (position == list.size()) {
			task = new LoadDataTask(true);
			task.execute(page+"");
		}else {
			
			Intent intent = new Intent(NoticeActivity.this,HtmlActivity.class);
			String nid = list.get(position).get("id").toString(); 
                        intent.putExtra("nid",nid);
                        intent.putExtra("position",position);
			intent.putExtra("title", "公告内容");
			// The notice URL is the base address from UtilTools followed by the notice id.
			intent.putExtra("url", tools.getNoticeUrl()+nid);
			// Uses request code 1. onActivityResult reads the row from resultCode rather than from
			// the returned intent.
			startActivityForResult(intent,1);
			
		}
		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.tv_load_more:
			// Starts the same appending load as a tap on the footer row.
			task = new LoadDataTask(true);
			task.execute(page+"");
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

	class LoadDataTask extends AsyncTask<String, String, List<Map<String, Object>>>{
		
		/**
		 * A new dialog is made in onPreExecute for each load and is dismissed in onPostExecute or
		 * onDestroy.
		 */
		ProgressDialog proDialog=null;
		boolean isExpend = false;
		Exception e;
	
		
                    LoadDataTask(boolean isExpend) {
		    	this.isExpend = isExpend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
    			// Re-adds the footer if an earlier null or short result removed it.
    			if(listView.getFooterViewsCount()==0){
    				listView.addFooterView(btView);
    			
    			}
			proDialog = new ProgressDialog(NoticeActivity.this);
			proDialog.setMessage("数据加载中...");
			proDialog.show();
    			btViewLoading.setVisibility(View.VISIBLE);
    			btViewLoadMore.setVisibility(View.GONE);
		}
		
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
                    try{
                        // The page number is the only command parameter.
                        String cmdstr = CreateJsonCmd.createCmd("NOTICELIST", getDriverBh(), new String[]{params[0]},getApplicationVersion());
                        String urlHttp = tools.getHttpUrl();
                                String strJson = CustomerHttpClient.post(urlHttp,cmdstr);
                                        if(strJson != null && !"".equals(strJson)){
                                            return getData(strJson);
                                        }
                                    }catch (Exception e){
                                        // The failure is stored so that onPostExecute shows it
                                        // instead of the empty-list text.
                                        this.e=e;
                                    }
                    return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
    		btViewLoading.setVisibility(View.GONE);
    		btViewLoadMore.setVisibility(View.VISIBLE);
			// A null result always removes the footer; a request that threw shows its error, and
			// otherwise only a first load also hides the list and shows the "no notices" text.
			if (result == null) {
				listView.removeFooterView(btView);

    			if(e!=null){
    				showException(e);
    			}else if(!isExpend) {
    				listView.setAdapter(null);
    				tvNone.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
    			}
                        }
			else {
				// The first load installs a new adapter over the result; later loads append to
				// list and refresh the adapter.
				if (isExpend) {
					for (Map<String, Object> map : result) {
						list.add(map);
					}
					adapter.notifyDataSetChanged();
				}else {
					list = result;
					adapter = new NoticeAdapter(NoticeActivity.this, list);
					listView.setAdapter(adapter);
				}
				
    				// Fewer than 10 rows ends paging by removing the footer, and a full page
    				// advances page.
    				if (result.size() < 10) {
    					listView.removeFooterView(btView);
    				}else {
    					page++;
    				}
			
			}
		}
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
              // resultCode carries the position of the notice that was opened
              if(resultCode != RESULT_OK && !list.get(resultCode).get("flag").equals("已读")){
                  // RESULT_OK is -1, so any returned row position passes the first check, and only
                  // a row not yet read is changed. The stored counter then drops by one; a missing
                  // counter counts as 1, so it becomes 0.
                  list.get(resultCode).put("flag","已读");
                  adapter.notifyDataSetChanged();
                  writeObjectToShared("int_unread_notice",getIntFromShared("int_unread_notice",1)-1);
              }

		super.onActivityResult(requestCode, resultCode, data);
	}

}
