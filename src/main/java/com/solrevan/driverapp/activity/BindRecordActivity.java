/*
 * Lists the driver's binding records fetched from the server. init starts InitTask at once; the
 * task shows a progress dialog, posts a DRIVERBINDINGCLIENT command with the driver number and app
 * version, and parses the reply as a JSON array of maps for BindRecordAdapter. A null list (empty
 * reply or any exception) gives a failure toast, and an empty list gives a no-records toast.
 * Otherwise the adapter is set on the list view. The top bar's back button finishes the activity.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.BindRecordAdapter;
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

/**
 * 绑定记录
 */
public class BindRecordActivity extends BaseActivity implements OnClickListener{

    private ListView lvBind;// 绑定记录列表
    private LinearLayout layNoData;//无记录界面

    private UtilTools tools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindrecord);
        init();
    }

    private void init() {
        tools = new UtilTools(this);
        initTopBar("记录", null, null, this);

        lvBind = (ListView) findViewById(R.id.listview_activity_bindrecord_bind);
        layNoData = (LinearLayout)findViewById(R.id.linear_activity_bindrecord_norecord);
        new InitTask().execute();
    }
    
    private BindRecordAdapter getAdapter(List<Map<String,Object>> list){
        return new BindRecordAdapter(this, list);
    }

    class InitTask extends AsyncTask<String, String, List<Map<String,Object>>> {

        ProgressDialog proDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(BindRecordActivity.this);
            proDialog.setMessage("数据获取中...");
            proDialog.show();
        }

        @Override
        protected List<Map<String,Object>> doInBackground(String... params) {
            // The list stays null unless the reply is non-empty and every element parses. A
            // JSONException partway through the array discards all rows.
            List<Map<String,Object>> list = null;
            try {

                // 创建请求json命令
                String cmdstr = CreateJsonCmd.createCmd("DRIVERBINDINGCLIENT", getDriverBh(), null, getApplicationVersion());

                String urlHttp = tools.getHttpUrl();

                String strJson = CustomerHttpClient.post(urlHttp, cmdstr);

                if (strJson != null && !"".equals(strJson)) {
                    list = str2List(strJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String,Object>> result) {
            super.onPostExecute(result);
            proDialog.dismiss();
            
            if(result == null){
            	showToast("查询失败");
            }else if(result.size() == 0){
            	showToast("没有您的绑定记录");
            }else{
            	lvBind.setAdapter(getAdapter(result));
            }
        }

        /**
         * Each array element becomes a map keyed datetime, tel, state and amount, taken from
         * createTime, clientTel, status and giftAmount. get throws if any of these keys is
         * missing, so one malformed element fails the whole parse. toString turns every value into
         * text; for example, a giftAmount of 5 is stored as "5".
         */
        private List<Map<String,Object>> str2List(String strJson) throws JSONException{
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            JSONArray jsonArray = new JSONArray(strJson);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("datetime", jsonObject.get("createTime").toString());
                map.put("tel", jsonObject.get("clientTel").toString());
                map.put("state", jsonObject.get("status").toString());
                map.put("amount", jsonObject.get("giftAmount").toString());
                list.add(map);
            }
            return list;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_include_topbar_back:
            this.finish();
            break;
        default:
            break;
        }
    }
}
