/*
 * Sends a settlement-mode change for one order in the background and hands the raw reply to a
 * TypeChangedListener. The command carries the agent ID, then the order ID, card, password and
 * settlement type from the TypeChangeInfo given to the constructor; arguments passed to execute()
 * are not read. A non-cancelable progress dialog covers the request.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrevan.driverapp.dao.TypeChangedListener;
import com.solrevan.driverapp.model.TypeChangeInfo;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

public class TypeChangeTask extends AsyncTask<String, String, String> {

	private TypeChangedListener listener;
	Context context;
	UtilTools tools;
	ProgressDialog proDialog;
	static final String TAG = "TypeChangeTask";

	private TypeChangeInfo tcInfo;

	public TypeChangeTask(Context context,TypeChangeInfo tcInfo) {
		this.context = context;
		this.tcInfo = tcInfo;
		tools = new UtilTools(context);
	}

	public void setTypeChangedListener(TypeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		proDialog = new ProgressDialog(context);
		proDialog.setMessage("数据校对中...");
		proDialog.setCancelable(false);
		proDialog.show();
	}

	@Override
	protected String doInBackground(String... strings) {
		String httpResult = null;
		try {
			String cmdstr = CreateJsonCmd.createCmd("JIESUANMODE", tools.getDriverBh(),
					new String[] { tools.getAgentID(), tcInfo.getOrderid(), tcInfo.getCard(), tcInfo.getPassword(),
							tcInfo.getJiesuanType() + "" },Utils.getApplicationVersion(context.getResources()));
			String urlHttp = tools.getHttpUrl();
			// Any exception leaves httpResult null, and that null still reaches the listener.
			httpResult = CustomerHttpClient.post(urlHttp, cmdstr);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResult;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		proDialog.dismiss();
		// The listener is read only on completion, so it can be set any time before the reply
		// arrives; without one, a toast is shown instead.
		if (listener != null) {
			listener.OnTypeChanged(result, tcInfo.getCard(), tcInfo.getPassword());
		} else {
			tools.showToast("没有typeChange监听器...");
		}
	}
}
