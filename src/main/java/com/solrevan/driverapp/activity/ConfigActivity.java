/*
 * Edits the server connection settings (IP, port, project name, agent ID) kept in shared storage
 * and shows the push app key from the manifest meta-data. init loads the current values into the
 * fields through UtilTools. Saving writes the trimmed field text back and closes the page.
 * Restoring asks for confirmation, writes "null" to all four keys and reruns init to refresh the
 * fields.
 */
package com.solrevan.driverapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.Lib_Constants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.util.UtilTools;

public class ConfigActivity extends BaseActivity implements View.OnClickListener{
	private EditText etIP, etPort, etPRJName, etAgentID;
	private Button btnSave, btnResume;
	private TextView tvKey;
	private UtilTools tools;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		init();
	}
	
	private void init()
	{
		tools = new UtilTools(this);
		
		etIP = (EditText) findViewById(R.id.et_activity_config_ip);
		etPort = (EditText) findViewById(R.id.et_activity_config_port);
		etPRJName = (EditText) findViewById(R.id.et_activity_config_prjname);
		etAgentID = (EditText) findViewById(R.id.et_activity_config_agentid);
		btnSave = (Button) findViewById(R.id.btn_activity_config_save);
		btnResume = (Button) findViewById(R.id.btn_activity_config_resume);
		tvKey = (TextView) findViewById(R.id.tv_activity_config_jpushkey);
		// Shows the text "null" when the meta-data cannot be read.
		tvKey.setText(getMeta("JPUSH_APPKEY"));

		etIP.setText(tools.getIP());
		etPort.setText(tools.getPort());
		etPRJName.setText(tools.getProjectName());
		etAgentID.setText(tools.getAgentID());
		btnSave.setOnClickListener(this);
		btnResume.setOnClickListener(this);
	}

	/**
	 * 读取应用 meta-data 中的值
	 *
	 * @param key
	 * @return 读取失败时返回 "null"
	 */
	public String getMeta(String key) {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// If the app has no meta-data bundle, metaData is null and the resulting exception
			// also yields "null".
			return appInfo.metaData.getString(key);
		}
		catch (Exception e) {
			e.printStackTrace();
			return "null";
		}
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btn_activity_config_save:
				// Values are trimmed but not validated; an empty field is saved as an empty
				// string.
				String ip = etIP.getText().toString().trim();
				String port = etPort.getText().toString().trim();
				String prjName = etPRJName.getText().toString().trim();
				String agentID = etAgentID.getText().toString().trim();
				writeObjectToShared(Lib_Constants.SP_STR_CONFIG_IP, ip);
				writeObjectToShared(Lib_Constants.SP_STR_CONFIG_PORT, port);
				writeObjectToShared(Lib_Constants.SP_STR_CONFIG_PRJNAME, prjName);
				writeObjectToShared(Lib_Constants.SP_STR_CONFIG_AGENTID, agentID);
				showToast("保存成功");
				finish();
				break;
			case R.id.btn_activity_config_resume:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("确认恢复?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Each key is overwritten with the text "null" rather than removed; init
						// then reloads whatever UtilTools reports for these keys.
						writeObjectToShared(Lib_Constants.SP_STR_CONFIG_IP, "null");
						writeObjectToShared(Lib_Constants.SP_STR_CONFIG_PORT, "null");
						writeObjectToShared(Lib_Constants.SP_STR_CONFIG_PRJNAME, "null");
						writeObjectToShared(Lib_Constants.SP_STR_CONFIG_AGENTID, "null");
						showToast("恢复成功");
						// Rerunning init refreshes the fields and sets the same click listeners
						// again, which only replaces them.
						init();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
				break;
		}
	}
}
