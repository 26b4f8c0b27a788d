/*
 * Shows the inherited dispatch screen by passing creation to onCreateWithLandscape with true, and
 * overrides back handling with an empty body so the back key cannot close it.
 */
package com.solrevan.driverapp.other.shdj27.activity;

import android.os.Bundle;
import android.view.View;

import com.solrevan.driverapp.activity.DJ_DisActivity;

public class DJ_Dis_LandscapeActivity extends DJ_DisActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreateWithLandscape(savedInstanceState, true);
	}
	
	@Override
	public void onBackPressed() {
		//禁止返回.
	}
}
