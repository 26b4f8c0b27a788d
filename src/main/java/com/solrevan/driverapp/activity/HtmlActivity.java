/*
 * Shows the page named by the url extra in a WebView under the title extra, following every link
 * inside the same view. When the title is the notice-content string, nid and position are read
 * too; after each page finish a background thread posts a NOTICEREAD command for that nid and
 * passes the reply to onReadComplete. Leaving the screen returns position as the result code.
 */
package com.solrevan.driverapp.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.dao.OnNoticeReadComplete;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlActivity extends BaseActivity implements OnNoticeReadComplete, View.OnClickListener{
	private WebView webView;
	private UtilTools tools;
	/**
	 * 公告的服务端id
	 */
	private String  nid =null;
	/**
	 * Written by the request thread and read on the main thread in back, hence volatile; stays -1
	 * unless set from a notice intent.
	 */
	private volatile int position = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htmlactivity);
		tools = new UtilTools(this);
		
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		
		if("公告内容".equals(title)){
			nid = getIntent().getStringExtra("nid");
			position = getIntent().getIntExtra("position", -1);
		}
		
		initTopBar(title, R.drawable.ic_back, null, this);
		
		webView = (WebView) findViewById(R.id.myorderwebview);
		 webView.getSettings().setJavaScriptEnabled(true);
		 webView.setWebViewClient(new WebViewClient(){
			 
			 @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads each link in this WebView and returns true, so no external browser is
				// opened.
				view.loadUrl(url);
				return true;
			}
			 
			 @Override
			public void onPageFinished(WebView view, String url) {
				MyLog.d(" onPageFinished ... url == "+url);
				// This runs on every page finish, including pages reached by links, so one notice
				// can be reported more than once.
				if(null!=nid && !"".equals(nid.trim()) ){
					new Thread(){
						public void run() {
							String cmdstr = CreateJsonCmd.createCmd("NOTICEREAD", getDriverBh(),
									new String[] {nid}, getApplicationVersion());
							String urlHttp = tools.getHttpUrl();
							String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
							onReadComplete(strJson);
						}
					}.start();
					
				}
				super.onPageFinished(view, url);
			}
		 });
		 webView.loadUrl(url);
	}
	
	private void back(){
		setResult(position);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled= true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back();
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			back();
			break;
		}
	}
	
	@Override
	public void onReadComplete(String strJson) {
		// A result of 1 or an empty reply resets position to -1; any other result or a JSON error
		// keeps it.
		if(null!=strJson&&!"".equals(strJson)){
			try {
				JSONObject root = new JSONObject(strJson);
				String result = root.getString("result");
				if("1".equals(result)){
					position = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			position = -1;
		}
	}
}
