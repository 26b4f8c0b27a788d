/*
 * Loads the driver's current order from the server and moves it into the fee-entry or driving
 * screens. execGetOrder runs GetOrderTask, which shows a progress dialog, posts a DDXX command in
 * the background, parses the first entry of the reply's order array with Gson and hands the result
 * to the callback on the UI thread. gotoFillFee and isUnSettle read the local mileage_resume table
 * by order id. gotoFillFee and gotoDriving pick the target activity from Utils.getValueType and
 * pass the order as the "OrderInfo" extra.
 */
package com.solrevan.driverapp.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.activity.DJ_DisActivity;
import com.solrevan.driverapp.activity.DJ_TimeActivity;
import com.solrevan.driverapp.activity.FillFee2Activity;
import com.solrevan.driverapp.activity.FillFeeActivity;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.other.shdj27.activity.DJ_Dis_LandscapeActivity;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderHelp {

    /**
     * Used for the progress dialog, database access, resources and starting activities;
     * ProgressDialog.show needs a context that can hold a window, such as an activity.
     */
    public Context context;
    /**
     * Must be non-null by the time a fetch finishes, since onPostExecute calls it directly.
     */
    public MyOrderHelpCallBack cb;

    public MyOrderHelp(Context context, MyOrderHelpCallBack cb) {
        super();
        this.cb = cb;
        this.context = context;
    }

    /**************************************** 获取订单列表 *****************************************/
    /**
     * 获取订单列表
     *
     * @param needGetRule
     *            是否需要得到计价规则 true 需要；false 不需要
     */
    public void execGetOrder(String driverBh, String url, boolean needGetRule) {
        // Each call starts a new task; needGetRule plays no part in the request and is only echoed
        // back to the callback.
        new GetOrderTask(driverBh, url, needGetRule).execute();
    }

    // 获取订单列表
    class GetOrderTask extends AsyncTask<Integer, Integer, OrderInfo> {

        ProgressDialog proDialog;
        String driverBh;
        String httpUrl;
        boolean needGetRule;

        public GetOrderTask(String driverBh, String httpUrl, boolean needGetRule) {
            super();
            this.driverBh = driverBh;
            this.httpUrl = httpUrl;
            this.needGetRule = needGetRule;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(context);
            proDialog.setMessage("订单列表刷新中...");
            proDialog.show();
        }

        @Override
        protected OrderInfo doInBackground(Integer... params) {

            // Stays null if getMyOrder throws, so any failure reaches the callback as a null
            // order.
            OrderInfo orderinfo = null;
            try {
                orderinfo = getMyOrder(driverBh, httpUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return orderinfo;
        }

        @Override
        protected void onPostExecute(OrderInfo result) {
            super.onPostExecute(result);
            proDialog.dismiss();
            // Runs on the UI thread; null here means no order, an empty reply or a parse failure.
            cb.onGetOrderResult(result, needGetRule);
        }

        /**
         * 获得我的订单对象
         */
        public OrderInfo getMyOrder(String driverBh, String httpUrl) {

            // Builds the DDXX request from the driver number, no extra parameters and the app
            // version.
            String cmdstr = CreateJsonCmd.createCmd("DDXX", driverBh,
                    null, Utils.getApplicationVersion(context.getResources()));
            String str = CustomerHttpClient.post(httpUrl, cmdstr);
            // A null or empty reply skips parsing and returns null.
            if (str != null && !"".equals(str)) {
                try {
                    // 获取订单的json 转 对象
                    JSONObject jsonobj = new JSONObject(str);

                    Type type = new TypeToken<OrderInfo>() {
                    }.getType();
                    // getJSONArray throws JSONException when the key is missing or is not an
                    // array; the catch below turns that into null.
                    JSONArray arr = jsonobj.getJSONArray("order");
                    if (arr == null || arr.length() == 0) {
                        return null;
                    }
                    // Only the first order in the array is used, and its JSON text is deserialized
                    // into OrderInfo by Gson.
                    String order = arr.getString(0);
                    Gson gson = new Gson();

                    MyLog.d("debug -->>", "***同单司机：order == " + order);
                    return gson.fromJson(order, type);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;

        }
    }

    /**
     * Implemented by whoever calls execGetOrder; needGetRule is the flag that was passed to
     * execGetOrder.
     */
    public interface MyOrderHelpCallBack {
        public void onGetOrderResult(OrderInfo info, boolean needGetRule);
    }

    /************************************ 打开填写费用页面 *******************************************/
    /**
     * 跳转到填写费用界面
     */
    public void gotoFillFee(OrderInfo info) {

        MySQLiteOpenHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            helper = new MySQLiteOpenHelper(context);
            db = helper.getReadableDatabase();
            // Values saved locally for this order overwrite the ones on info before the fee screen
            // opens; with no matching row, info is passed on unchanged.
            String sql = "select mileage, fee_dj, start_time, wait_time, driver_time from mileage_resume "
                    + "where order_id = ?;";
            c = db.rawQuery(sql, new String[] { String.valueOf(info.orderid) });
            if (c != null && c.moveToFirst()) {
                try {
                    // mileage is divided by 1000, so 12345 becomes 12.345, then formatted by
                    // StaticTools.ScienToComn and parsed back; any failure here sets the distance
                    // to 0 instead of aborting.
                    double dis = c.getDouble(0) / 1000;
                    String disText = StaticTools.ScienToComn(dis);
                    info.distacne = Double.parseDouble(disText);
                } catch (Exception e) {
                    e.printStackTrace();
                    info.distacne = 0;
                }
                // A fee_dj that does not parse throws to the outer catch, leaving startTime and
                // both time fields unset on info; the fee screen still opens.
                info.djPrice = Double.parseDouble(c.getString(1));
                info.startTime = c.getString(2);
                info.waitTimeInMillis = c.getInt(3);
                info.djTimeInMissis = c.getInt(4);
                MyLog.d("debug -->>", "---6get orderInfo.startTime:"
                        + info.startTime + ";distance:" + info.distacne);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes cursor, database and helper whether or not the query failed.
            Utils.closeDataBase(helper, db, c);
        }

        Intent intent = null;
        // Value type 1 opens FillFeeActivity and type 2 opens FillFee2Activity.
        int value = Utils.getValueType(context);
        if (value == 1) {
            intent = new Intent(context, FillFeeActivity.class);
        } else if (value == 2) {
            intent = new Intent(context, FillFee2Activity.class);
        }
        intent.putExtra("OrderInfo", info);

        context.startActivity(intent);
    }

    /****************************************** 进入代驾界面 *******************************************/
    public void gotoDriving(OrderInfo order) {

        // 将电话号码赋值给卡号
        order.card = order.tel;

        // order.card was overwritten with the phone number just above. Type 1 opens the distance
        // screen, in landscape when MyConstants.t_Is_Dj_Dis_Landscape is set, and type 2 opens
        // DJ_TimeActivity.
        Intent intent = null;
        int value = Utils.getValueType(context);

        if (value == 1) {
            if (MyConstants.t_Is_Dj_Dis_Landscape) {
                intent = new Intent(context, DJ_Dis_LandscapeActivity.class);
            } else {
                intent = new Intent(context, DJ_DisActivity.class);
            }
        } else if (value == 2) {
            intent = new Intent(context, DJ_TimeActivity.class);
        }
        intent.putExtra("OrderInfo", order);
        context.startActivity(intent);
    }

    /**
     * 是否为未结算的订单
     *
     * @param orderid
     *            订单ID
     * @param status
     *            行程类型
     */
    public boolean isUnSettle(String orderid, int status) {
        boolean isUnSettle = false;
        // Status 3 counts as unsettled without touching the database.
        if (3 == status) {
            return true;
        }
        // For any other status, the order is unsettled only when its saved order_state is 2.
        String sql = "select order_state from mileage_resume "
                + "where order_id = ?;";

        MySQLiteOpenHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            helper = new MySQLiteOpenHelper(context);
            db = helper.getReadableDatabase();
            c = db.rawQuery(sql, new String[] { String.valueOf(orderid) });
            if (c != null) {
                // For an order without a row the cursor is empty, so getInt throws, the catch logs
                // it and false is returned.
                c.moveToFirst();
                isUnSettle = (c.getInt(0) == 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeDataBase(helper, db, c);
        }

        return isUnSettle;
    }

}
