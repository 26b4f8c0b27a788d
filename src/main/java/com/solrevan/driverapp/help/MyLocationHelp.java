/*
 * Runs location-related work off the UI thread. GetDriverTask posts a DRIVERLIST command with the
 * driver's position, a state and two maximum counts. It parses the reply as a JSON array of
 * DirverItem with Gson, dismisses its progress dialog and hands the list to the callback given to
 * the constructor. GetAddrTask turns a Baidu location into address text through
 * BaseActivity.getLocation, and its exec method starts it.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.model.DirverItem;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MyLocationHelp {

    public Context context;
    public MyLocationHelpCallBack cb;

    public MyLocationHelp(Context context, MyLocationHelpCallBack cb) {
        this.cb = cb;
        this.context = context;
    }

    /**
     * An exception from getLocation gives a null address.
     */
    public class GetAddrTask extends AsyncTask<String, String, String> {

        BDLocation bdLocation;

        GetAddrTask(BDLocation location) {
            this.bdLocation = location;
        }

        @Override
        protected String doInBackground(String... args) {
            String location = null;
            try {
                location = BaseActivity.getLocation(bdLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return location;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
        }

    }


    /**
     * Arguments go straight into a new task. Each call sends a new request and shows a new dialog,
     * so call it from the UI thread.
     */
    public void execGetDriverTask(String httpUrl, String ver, String driverBh, double lon, double lat, int state, int maxdriver, int maxcardriver) {
        new GetDriverTask(httpUrl, ver, driverBh, lon, lat, state, maxdriver, maxcardriver).execute();
    }

    public void execGetAddrTask(BDLocation location) {
        new GetAddrTask(location).execute();
    }

    class GetDriverTask extends AsyncTask<String, String, List<DirverItem>> {
        int maxcardriver;
        int maxdriver;
        int state;
        double lon;
        double lat;
        String driverBh;
        String ver;
        String httpUrl;
        ProgressDialog proDialog;

        GetDriverTask(String url, String ver, String driverBh, double lon, double lat, int state, int maxdriver, int maxcardriver) {
            this.httpUrl = url;
            this.ver = ver;
            this.driverBh = driverBh;
            this.lat = lat;
            this.lon = lon;
            this.state = state;
            this.maxdriver = maxdriver;
            this.maxcardriver = maxcardriver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(context);
            // The dialog is cancelable. Dismissing it does not stop the request, and the callback
            // still fires.
            proDialog.setMessage("刷新附近司机...");
            proDialog.show();
        }

        @Override
        protected List<DirverItem> doInBackground(String... args) {
            try {
                // Data fields are sent in this fixed order: lon, lat, state, maxdriver,
                // maxcardriver. Each is turned into text by string concatenation, for example lon
                // 116.4 gives "116.4".
                String cmd = CreateJsonCmd.createCmd("DRIVERLIST", driverBh, new String[]{lon + "", lat + "", state + "", maxdriver + "", maxcardriver + ""}, ver);
                String strJson = CustomerHttpClient.post(httpUrl, cmd);
                if (strJson != null && !"".equals(strJson)) {
                    // The reply must be a JSON array. An object or malformed text throws and is
                    // caught, giving null.
                    Type listType = new TypeToken<List<DirverItem>>() {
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
        protected void onPostExecute(List<DirverItem> data) {
            super.onPostExecute(data);
            if (proDialog != null) {
                proDialog.dismiss();
            }
            // data is null on an empty reply or an error, and it is an empty list when the server
            // returns [].
            cb.OnGetDriverResult(data);
        }
    }

    public interface MyLocationHelpCallBack {
        void OnGetDriverResult(List<DirverItem> data);
    }

}
