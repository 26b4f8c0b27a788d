/*
 * Shows the app's version and puts the advanced settings screen behind a numeric code prompt.
 * onCreate inflates the layout, and init fills the version text and wires the settings row.
 * onClick opens a dialog whose confirm button compares the typed digits with a fixed code; a match
 * starts AdvanceSettingActivity and anything else shows an error toast. The top bar's back button
 * and the system back key both finish the activity.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;

public class AboutActivity extends BaseActivity implements OnClickListener{
	
	private TextView versiontvv;
	private RelativeLayout rlaySet;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about); 
		init();
	}
	private void init(){
		this.initTopBar("版本信息", R.drawable.ic_back, null, this);
		versiontvv =(TextView)findViewById(R.id.versiontvv);
		versiontvv.setText(getApplicationVersion());
		
		rlaySet = (RelativeLayout)findViewById(R.id.rlay_about_set);//设置
		rlaySet.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder;
		switch (v.getId()) {
		case R.id.rlay_about_set:
			builder = new AlertDialog.Builder(AboutActivity.this);
		    builder.setTitle("输入密码");
		    // The field is final so the anonymous confirm listener can read its text when the
		    // dialog is confirmed. The number input type brings up the digit keypad.
		    final EditText etPwd = new EditText(AboutActivity.this);
		    etPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
		    builder.setView(etPwd);
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

		      @Override
		      public void onClick(DialogInterface arg0, int arg1) {
		    	  String pwd  = etPwd.getText().toString();
		    	  if("915".equals(pwd)){
		    		  Intent intent = new Intent(AboutActivity.this,AdvanceSettingActivity.class);
		    		  startActivity(intent);
		    	  }else{
		    		  showToast("密码错误");
		    	  }
		    	  
		    	  
		      }

		    });

		    // A null listener means the cancel button only dismisses the dialog.
		    builder.setNegativeButton("取消", null);

		    builder.show();
			break;
		case R.id.btn_include_topbar_back:
			this.finish();
			break;
		default:
		}
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
}
