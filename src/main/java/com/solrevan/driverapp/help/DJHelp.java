/*
 * Runs two kinds of server request, each one only after a network check. StartTask posts a command
 * and maps the JSON reply onto a TaskStartResult with Gson. FirstWaitTask posts a command and
 * reports whether the reply's "result" field equals "0". Both tasks show a progress dialog and, on
 * the UI thread, call the shared callback given to the constructor. When the network is down at
 * the exec call, a toast is shown and no task starts, so the callback is not called.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrevan.driverapp.model.TaskStartResult;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.StaticTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class DJHelp {
    private Context context;
    private DJHlepCallBack callBack;

    public DJHelp(Context context, DJHlepCallBack cb) {
        this.context = context;
        this.callBack = cb;
    }

    /**
     * Offline, only a toast appears and onStartResult is not called for this request.
     */
    public void execStartTask(String urlHttp, String cmd) {
        if (!StaticTools.isNetWorkAvailable(context)) {
            showToast("网络未连接");
        } else {
            new StartTask(urlHttp, cmd).execute();
        }
    }

    /**
     * Offline, only a toast appears and onFirstWaitResult is not called. The task checks the
     * network once more before it starts.
     */
    public void execFirstWaitTask(String urlHttp, String cmd) {
        if (!StaticTools.isNetWorkAvailable(context)) {
            showToast("网络未连接");
        } else {
            new FirstWaitTask(urlHttp, cmd).execute();
        }
    }

    private void showToast(String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both methods can receive null, which marks an empty reply or a failure.
     */
    public interface DJHlepCallBack {
        void onStartResult(TaskStartResult result);

        void onFirstWaitResult(Boolean isSuccess);
    }

    class StartTask extends AsyncTask<String, Integer, TaskStartResult> {

        String cmdStr;
        ProgressDialog proDialog;
        String urlHttp;

        public StartTask(String urlHttp, String cmdStr) {
            this.urlHttp = urlHttp;
            this.cmdStr = cmdStr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(context);
            // The dialog is left cancelable. Dismissing it with back does not stop the task, and
            // the callback still fires.
            proDialog.setMessage("正在发送请求...");
            proDialog.show();
        }

        @Override
        protected TaskStartResult doInBackground(String... params) {
            try {
                String strJson = CustomerHttpClient.post(urlHttp, cmdStr);
                if (strJson != null && !"".equals(strJson)) {
                    // Maps the reply field by field onto TaskStartResult. Malformed JSON throws
                    // and is caught, giving null.
                    Type listType = new TypeToken<TaskStartResult>() {
                    }.getType();
                    Gson gson = new Gson();
                    return gson.fromJson(strJson, listType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TaskStartResult result) {
            super.onPostExecute(result);
            if (proDialog != null) {
                proDialog.dismiss();
            }
            // result is null when the reply was empty or parsing failed.
            callBack.onStartResult(result);
        }
    }

    class FirstWaitTask extends AsyncTask<String, Integer, Boolean> {
        String urlHttp;
        String cmdStr;
        ProgressDialog proDialog;

        public FirstWaitTask(String urlHttp, String cmdStr) {
            this.urlHttp = urlHttp;
            this.cmdStr = cmdStr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the network dropped after execFirstWaitTask's check, only a toast is shown and no
            // dialog. The post still runs and the callback is still called.
            if (!StaticTools.isNetWorkAvailable(context)) {
                showToast("网络未连接");
            } else {
                proDialog = new ProgressDialog(context);
                proDialog.setMessage("正在发送请求...");
                proDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String strJson = CustomerHttpClient.post(urlHttp, cmdStr);
                if (strJson != null && !"".equals(strJson)) {
                    JSONObject js = new JSONObject(strJson);
                    // getString also turns a numeric value into text. For example, {"result":0}
                    // gives "0" and true, {"result":"1"} gives false, and a missing key throws,
                    // giving null.
                    String result = js.getString("result");
                    return result.equals("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // proDialog stays null when the second network check failed, so it is checked here.
            if (proDialog != null) {
                proDialog.dismiss();
            }
            // isSuccess is true, false, or null when there was no reply or an error occurred.
            callBack.onFirstWaitResult(isSuccess);
        }
    }

}
