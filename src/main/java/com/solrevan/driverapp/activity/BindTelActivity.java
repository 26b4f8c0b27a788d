/*
 * Sends a phone number to the server to bind it to the driver, and links to the binding record
 * screen. isOk requires a non-blank field that passes StaticTools.isPhone. BindTask then posts an
 * XIAZAIKEHUDUAN command with the number, the driver number and the app version. The reply's
 * "result" string picks the toast for success, failure, number already bound, or number already
 * used to order through the client. A null result shows a general error, and the second top bar
 * button opens BindRecordActivity.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONObject;

public class BindTelActivity extends BaseActivity implements OnClickListener {

    private EditText etTel;
    private Button btnBind;

    private UtilTools tools;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_tel);
        init();
    }

    private void init(){
        tools = new UtilTools(this);
        
        initTopBar("推荐下载", R.drawable.ic_back, R.drawable.history, this);
        
        etTel = (EditText)findViewById(R.id.et_activity_bind_tel_tel);
        btnBind = (Button)findViewById(R.id.btn_activity_bind_tel_bind);
        btnBind.setOnClickListener(this);
    }
    
    private boolean isOk(){
        boolean isOk = false;
        
        String str = etTel.getText().toString();
        // trim is used only for the blank check; the untrimmed text is what isPhone checks and
        // what is sent.
        if("".equals(str.trim())){
            this.showToast("请输入手机号");
        }else if(!StaticTools.isPhone(str)){
            this.showToast("请输入有效手机号");
        }else{
            isOk = true;
        }
        
        return isOk;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_activity_bind_tel_bind:
            if(isOk()){
                String str = etTel.getText().toString();
                new BindTask().execute(str);
            }
            break;
        case R.id.btn_include_topbar_back:
            this.finish();
            break;
        case R.id.btn_include_topbar_navi_1:
            Intent intent = new Intent(this,BindRecordActivity.class);
            this.startActivity(intent);
            break;
        default:
            break;
        }
    }
    
    class BindTask extends AsyncTask<String, String, String> {

        ProgressDialog proDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(BindTelActivity.this);
            proDialog.setMessage("绑定中...");
            proDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {


            try {

                // 创建请求json命令
                String cmdstr = CreateJsonCmd.createCmd("XIAZAIKEHUDUAN", getDriverBh(),new String[]{param[0]}, getApplicationVersion());

                String httpUrl = tools.getHttpUrl();

                String strJson = CustomerHttpClient.post(httpUrl, cmdstr);

                if (strJson != null && !"".equals(strJson)) {
                    JSONObject jsonObj = new JSONObject(strJson);
                    // getString gives the value as text even when the JSON holds a number, so the
                    // string comparisons in onPostExecute match either form. A missing key throws
                    // and ends as null.
                    return jsonObj.getString("result");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            proDialog.dismiss();
            if (result == null) {
                showToast("绑定错误!");
            } else {
                if ("0".equals(result)) {
                    showToast("绑定成功!");
                } else if("1".equals(result)){
                    showToast("绑定失败!");
                }else if("2".equals(result)){
                    showToast("该手机号已被绑定!");
                }else if("3".equals(result)){
                    showToast("该号码已使用过客户端下单!");
                }
            }
        }
    }
}
