/*
 * A settings screen with two on/off switches, video autoplay and notices, each saved as a boolean
 * in shared preferences. Each switch's TextView keeps its current value in its tag: a tap flips
 * the tag, saves the new value and swaps the background between the on and off drawables.
 */
package com.solrevan.driverapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout layVedio;
	private TextView tvVedio;
	private LinearLayout layNotice;
	private TextView tvNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
		addListener();
	}

	private void init() {
		initTopBar("设置", R.drawable.ic_back, null, this);
		layVedio = (LinearLayout) findViewById(R.id.linear_activity_setting_video);
		tvVedio = (TextView) findViewById(R.id.tv_activity_setting_video);
		layNotice = (LinearLayout) findViewById(R.id.linear_activity_setting_notice);
		tvNotice = (TextView) findViewById(R.id.tv_activity_setting_notice);
		
		// Defaults to true. Only the false case sets a background here, so the on state uses
		// whatever background the layout gives the view.
		boolean isVedio = getBooleanFromShared("sp_is_autoplayvideo", true);
		// The tag is the in-memory copy of the setting that onClick reads and flips, so it must be
		// set before any click.
		tvVedio.setTag(isVedio);
		if(!isVedio){
			tvVedio.setBackgroundResource(R.drawable.ic_losses_off);
		}
		// This key is uppercase, unlike the video key, and must be spelled exactly this way
		// wherever the setting is read.
		boolean isNotice = getBooleanFromShared("SP_IS_AUTONOTICE", true);
		tvNotice.setTag(isNotice);
		if(!isNotice){
			tvNotice.setBackgroundResource(R.drawable.ic_losses_off);
		}
	}

	private void addListener() {
		layVedio.setOnClickListener(this);
		layNotice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean isSwitch = false;
		switch (v.getId()) {
		case R.id.linear_activity_setting_video:
			// Reads the old value and stores its opposite. For example, a tag of true becomes
			// false, false is written and the off drawable is shown.
			isSwitch = (Boolean) tvVedio.getTag();
			tvVedio.setTag(!isSwitch);
			writeObjectToShared("sp_is_autoplayvideo", !isSwitch);
			if (isSwitch) {
				tvVedio.setBackgroundResource(R.drawable.ic_losses_off);
			} else {
				tvVedio.setBackgroundResource(R.drawable.ic_losses_on);
			}
			break;
		case R.id.linear_activity_setting_notice:
			isSwitch = (Boolean) tvNotice.getTag();
			tvNotice.setTag(!isSwitch);
			writeObjectToShared("SP_IS_AUTONOTICE", !isSwitch);
			if (isSwitch) {
				tvNotice.setBackgroundResource(R.drawable.ic_losses_off);
			} else {
				tvNotice.setBackgroundResource(R.drawable.ic_losses_on);
			}
			break;
		// The top bar's back button. initTopBar was given this activity as its listener.
		case R.id.btn_include_topbar_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
