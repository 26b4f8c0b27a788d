/*
 * Sends a NEWORDER command to the server in the background and reports the outcome to the caller
 * as a boolean. execCreate starts a new inner task for each call. The task shows a progress dialog
 * that the user cannot dismiss, fills in a missing address from the current location, and posts
 * the JSON command. It then reads the integer "result" field from the reply. The callback given to
 * the constructor receives true only when that field is 0.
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
import com.solrevan.driverapp.util.Utils;

import org.json.JSONObject;

public class CreateOrderHelp {
    private CreateOrderCallBack cb;
    private Context context;

    public CreateOrderHelp(Context context, CreateOrderCallBack cb) {
        this.cb = cb;
        this.context = context;
    }

    /**
     * driverBh goes into the command header, while the condition object supplies its own driver
     * number as the first data field. Call this from the UI thread, because the task shows a
     * dialog before it starts.
     */
    public void execCreate(String driverBh, String url, CreateOrderCondition params) {
        new CreateOrderTask(driverBh, url, cb).execute(params);

    }

    public interface CreateOrderCallBack {
        void onCreateResult(boolean isSuccess);
    }

    /**
     * Uses the outer class's context for the dialog and the app version, so context must be able
     * to show a dialog.
     */
    class CreateOrderTask extends AsyncTask<CreateOrderCondition, String, Integer> {
        String driverBh;
        String httpUrl;
        ProgressDialog proDialog;
        private CreateOrderCallBack callBack;

        public CreateOrderTask(String driverBh, String url, CreateOrderCallBack callBack) {
            this.driverBh = driverBh;
            this.httpUrl = url;
            this.callBack = callBack;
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
                // Only the first condition passed to execute is used.
                if (params[0].getAddr() == null) {
                    // The address of the current location goes in place of the missing one.
                    params[0].setAddr(BaseActivity.getLocation(MyApplication.getInstance().getBdLocation()));
                }

                // Data fields are sent in this fixed order: driver number, tel, name, address,
                // plate, plNum. The app version is read from resources.
                String cmdstr = CreateJsonCmd.createCmd("NEWORDER", driverBh, new String[]{params[0].getDriverBh(), params[0].getTel(), params[0].getName(), params[0].getAddr(), params[0].getPlate(), params[0].getPlNum()}, Utils.getApplicationVersion(context.getResources()));
                String strJson = CustomerHttpClient.post(httpUrl, cmdstr);
                // A null or empty reply skips parsing and falls through to return null.
                if (strJson != null && !"".equals(strJson)) {
                    JSONObject js = new JSONObject(strJson);

                    // getInt throws if the key is missing or not numeric. The catch then leads to
                    // null.
                    return js.getInt("result");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            proDialog.dismiss();
            // Only 0 counts as success. For example, a result of 1, or null from a failed post,
            // both give false.
            if (result != null && result == 0) {
                callBack.onCreateResult(true);
            } else {
                callBack.onCreateResult(false);
            }
        }
    }
}
