/*
 * Shows the "More" tab: an info button in the top bar that opens the about screen, and a menu list
 * of notices, settings, updates, password, feedback, FAQ, call center and exit. getData builds the
 * list rows, and UIHandler rebuilds the adapter on each resume and whenever the UPDATE_NOTCIE
 * broadcast arrives. Row clicks are handled by the row's label. The exit row runs the same
 * QuitExector logout as the main screen's back key.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.alipay.AlipayActivity;
import com.solrevan.driverapp.update.UpdateTask;
import com.solrevan.driverapp.util.QuitExector;
import com.solrevan.driverapp.util.UtilTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends BaseActivity implements View.OnClickListener, QuitExector.QuitCallback,AdapterView.OnItemClickListener{
	
	private Button btnRight;
	private ListView listView;
	private SimpleAdapter simpleAdapter;
	private MyBroadcastReceiver receiver;
	private List<Map<String, Object>> list;
	private UtilTools tools;
	
	/**
	 * The only message type UIHandler handles; it triggers a full rebuild of the list.
	 */
	final int msg_notify_adapter = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		init();
	}
	
	private void init(){
		tools = new UtilTools(this);
		initTopBar("更多", null, null, null);
		btnRight = (Button)findViewById(R.id.btn_include_topbar_navi_1);
		btnRight.setBackgroundResource(R.drawable.ic_info);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		
		listView = (ListView)findViewById(R.id.listview_activity_more);
		listView.setOnItemClickListener(this);
		
	}
	 
	
	private List<Map<String, Object>> getData(int notice){
		
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();  
		
		String[] strs;
		int[] resID;
		
		// The label and icon arrays are parallel and are read by the same index i. With Alipay on,
		// the recharge row is inserted third and there are 10 rows, otherwise 9. Both arrays must
		// stay the same length and order.
		if(MyConstants.is_ADD_Alipay){
			strs = new String[]{"公告","设置","账户充值","推荐下载客户端","呼叫中心 - "+MyConstants.service_phone,"检查更新","修改密码","意见反馈","常见问题", "退出"};
			resID = new int[]{R.drawable.ic_notice,R.drawable.ic_setting,R.drawable.ic_alipay,R.drawable.androidclientapp,R.drawable.icon_11,R.drawable.ic_update,R.drawable.ic_pwd,R.drawable.ic_feedback,R.drawable.ic_question, R.drawable.ic_exit};
		}else{
			strs = new String[]{"公告","设置","推荐下载客户端","呼叫中心 - "+MyConstants.service_phone,"检查更新","修改密码","意见反馈","常见问题", "退出"};
			resID = new int[]{R.drawable.ic_notice,R.drawable.ic_setting,R.drawable.androidclientapp,R.drawable.icon_11,R.drawable.ic_update,R.drawable.ic_pwd,R.drawable.ic_feedback,R.drawable.ic_question, R.drawable.ic_exit};
		}
		
		
        for(int i=0;i<strs.length;i++){  
            Map<String, Object> map = new HashMap<String, Object>();  
            map.put("name", strs[i]);  
            map.put("icon", resID[i]);
            
            // Only the notice row shows an unread suffix; for example, a count of 3 gives
            // "(3条未读)". Every other row gets an empty string.
            if("公告".equals(strs[i]) && notice!=0){
            	map.put("name2", "("+notice+"条未读)");
            }else{
            	map.put("name2", "");
            }
            
            if("退出".equals(strs[i])){
            	// The exit row gets null instead of the arrow resource.
            	map.put("icon_arrow", null);
            }else{
            	map.put("icon_arrow", R.drawable.arrow_right);
            }
            list.add(map);  
        }  
        
        return list;  
    }
	
	private int getNoticeCount(){
		int unread = getIntFromShared("int_unread_notice", 0);  
        // Negative stored counts are treated as 0, so the badge and row suffix never show a
        // negative number.
        if(unread<0) unread = 0;
        return unread;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_include_topbar_navi_1:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		// Posts the rebuild instead of doing it inline, so the list refresh runs after onResume
		// returns.
		UIHandler.sendEmptyMessage(msg_notify_adapter);
		
		if(getNoticeCount()==0){
			// Looks up the badge through the containing window rather than this activity's own
			// layout. The visible branch only shows the badge and does not change its text.
			getWindow().getContainer().findViewById(R.id.tv_notice_count)
			.setVisibility(View.GONE);
		}else{
			((TextView)getWindow().getContainer().findViewById(R.id.tv_notice_count))
			.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	
	 
	@Override
	public void onResult(int msgWhat) {
	       // 注销登录状态
       writeObjectToShared("sp_is_login", false);
       writeObjectToShared("SP_IS_NOTICE_BEFORE", false);
       //移除现在Notification
       NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.cancel(R.string.app_name);
       MyApplication.getInstance().exit();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Actions are chosen by the displayed text, so labels here must match getData exactly.
		// The call-center row is matched by prefix, because the phone number is appended to its
		// label.
		TextView tvItem = (TextView)view.findViewById(R.id.tv_listitem_more_name);
		String name = tvItem.getText().toString();
		Intent intent = null;
		
		if("公告".equals(name)){
			intent = new Intent(this, NoticeActivity.class);
		}else if("设置".equals(name)){
			intent = new Intent(this, SettingActivity.class);
		}else if("账户充值".equals(name)){
			intent = new Intent(this, AlipayActivity.class);
		}else if("推荐下载客户端".equals(name)){
			intent = new Intent(this, BindTelActivity.class);
		}else if("检查更新".equals(name)){
			// The update check runs in place, with no new screen.
			new UpdateTask(this).execute();
		}else if("修改密码".equals(name)){
			intent = new Intent(this, AlterPwdActivity.class);
		}else if("意见反馈".equals(name)){
			intent = new Intent(this, FeedbackActivity.class);
		}else if("常见问题".equals(name)){
			intent = new Intent(this, HtmlActivity.class);
			// HtmlActivity receives its title and the FAQ URL from tools as extras.
			intent.putExtra("title", "常见问题");
			intent.putExtra("url", tools.getFrequestionUrl());
		}else if("退出".equals(name)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确定退出?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuitExector mQuitExector = new QuitExector(MoreActivity.this);
					mQuitExector.execQuit(tools.getHttpUrl(),getDriverBh (), MoreActivity.this);	
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}else if(name.startsWith("呼叫中心")){
			// Dials the service number, which is the same number shown in the row label.
			takePhone(MyConstants.service_phone);
		}
		
		if(intent!=null){
			startActivity(intent);
		}
	}

	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread even
	 * when the broadcast receiver posts to it. Each message replaces the list and the whole
	 * adapter.
	 */
	Handler UIHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case msg_notify_adapter:
				list = getData(getNoticeCount());
				simpleAdapter = new SimpleAdapter(MoreActivity.this, list,
	                    R.layout.listitem_more,
	                    new String[] { "icon", "name", "name2", "icon_arrow" }, new int[] {
	                            R.id.img_listitem_more_icon, R.id.tv_listitem_more_name,
	                            R.id.tv_listitem_more_name2, R.id.img_listitem_more_arrow_right});
				listView.setAdapter(simpleAdapter);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
    protected void onStart() {
        super.onStart();
        
        // The null check means the receiver is registered only once, even though onStart runs
        // again each time the activity becomes visible. It is unregistered in onDestroy.
        if(receiver==null){
        	receiver = new MyBroadcastReceiver();
            IntentFilter filter=new IntentFilter();  
            filter.addAction("android.intent.action.UPDATE_NOTCIE");  
            registerReceiver(receiver, filter);  
        }
        
    }
	
	@Override
    protected void onDestroy() {
    	 super.onDestroy();
    	 unregisterReceiver(receiver);
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action must match the sender's string exactly, including the spelling
			// "UPDATE_NOTCIE".
			if(intent.getAction().equals("android.intent.action.UPDATE_NOTCIE")){
				UIHandler.sendEmptyMessage(msg_notify_adapter);
			}
		}
		
	}
	
	
}
