/*
 * Posts a NEWORDER command as a self-contained AsyncTask. It reads the driver number and the
 * server URL from UtilTools instead of taking them as arguments. While the request runs, a
 * progress dialog that the user cannot dismiss is shown. Afterwards the dialog is closed and the
 * raw integer "result" field is passed to the callback. That value is null when the reply is empty
 * or any step throws.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.model.CreateOrderCondition;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask<CreateOrderCondition, String, Integer> {

    private Context context;
    private CreateOrderCallBack callBack;
    private UtilTools tools;
    ProgressDialog proDialog;

    public void execCreate(String driverBh, String url, String[] array) {
    }

    /**
     * UtilTools is built here from the context. doInBackground later asks it for the driver number
     * and the URL.
     */
    public CreateOrderTask(Context context, CreateOrderCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        this.tools = new UtilTools(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        proDialog = new ProgressDialog(context);
        proDialog.setMessage("创建中...");
        proDialog.setCancelable(false);
        proDialog.show();
    }

    @Override
    protected Integer doInBackground(CreateOrderCondition... params) {
        try {
            if (params[0].getAddr() == null) {
                params[0].setAddr(BaseActivity.getLocation(MyApplication.getInstance().getBdLocation()));
            }

            // Header driver number comes from tools. The data fields follow the same order as in
            // CreateOrderHelp.
            String cmdstr = CreateJsonCmd.createCmd("NEWORDER", tools.getDriverBh(), new String[]{params[0].getDriverBh(), params[0].getTel(), params[0].getName(), params[0].getAddr(), params[0].getPlate(), params[0].getPlNum()}, Utils.getApplicationVersion(context.getResources()));
            // The URL is read when the task runs, not when it is constructed.
            String urlHttp = tools.getHttpUrl();
            String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
            if (strJson != null && !"".equals(strJson)) {
                JSONObject js = new JSONObject(strJson);

                return js.getInt("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null covers an empty reply, a failed post and a missing or non-integer "result" field.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        proDialog.dismiss();
        // Unlike CreateOrderHelp, no success mapping happens here. The callback gets 0, another
        // code, or null, and must tell these apart itself.
        callBack.onPostExecute(result);
    }

    public interface CreateOrderCallBack{
        void onPostExecute(Integer result);
    }
}
