/*
 * Helpers for the driving screen, reached through a lazily created shared instance. playMedia
 * plays a raw sound resource and keeps the newest player in a field that is cleared once that
 * player finishes. showPopInfo builds, but does not show, a popup with an order's contact details.
 * setUseTextSwitch splits a duration text into hour, minute and second switchers and arms a slide
 * animation only on the digits that will roll on the next update. GetShortDistance gives an
 * approximate flat-earth distance between two coordinates. isDataExist checks the local
 * mileage_resume table for rows of an order.
 */
package com.solrevan.driverapp.help;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.util.Utils;

/**
 *  处理驾车界面中一些方法
 */
public class MyDrivingHelp {
    /**
     * GetShortDistance works in radians with these constants and returns its result in the unit of
     * DEF_R.
     */
    static double DEF_PI = 3.14159265359; // PI
    static double DEF_2PI = 6.28318530712; // 2*PI
    static double DEF_PI180 = 0.01745329252; // PI/180.0
    static double DEF_R = 6370693.5; // radius of earth

    private MediaPlayer mediaPlayer;
    private static MyDrivingHelp instance;

    /**
     * Creates the shared instance on first call and returns that same object afterwards.
     */
    public static MyDrivingHelp getInstance() {
        if (instance == null) {
            instance = new MyDrivingHelp();
        }
        return instance;
    }

    /**
     * 播放语音 (按一次播放一遍)
     */
    public void playMedia(final Context context, int rawID) {
        mediaPlayer = new MediaPlayer();
        // create prepares the player from the raw resource, so start can follow directly. The
        // field now refers to this newest player.
        mediaPlayer = MediaPlayer.create(context, rawID);
        mediaPlayer.start();

        // Releases the player when playback ends so every press starts from a fresh one. The
        // finished player is released, not a newer one that a later press has started.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
            }
        });
    }

    /**
     * Returns the popup without showing it, so the caller must display it. Both action buttons
     * share listener, so the listener has to tell them apart by view. The text views show the
     * order's contact, tel, remark and endaddress as given.
     */
    public PopupWindow showPopInfo(Context context, String title, OrderInfo offer, View.OnClickListener listener, PopupWindow.OnDismissListener dismissListener, boolean touchOutside) {
        RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pop_dialog_style3, null);
        layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView tvTitle = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_title);
        TextView tvName = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_username);
        TextView tvTel = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_tel);
        TextView tvRemark = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_remark);
        TextView tvEndaddr = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_end_addr);
        TextView btnCall = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_docall);
        TextView btnChdr = (TextView) layWindow.findViewById(R.id.tv_pop_dialog_style3_chdrive);


        tvTitle.setText(title);
        tvName.setText(offer.contact);
        tvTel.setText(offer.tel);
        tvRemark.setText(offer.remark);
        tvEndaddr.setText(offer.endaddress);
        btnCall.setOnClickListener(listener);
        btnChdr.setOnClickListener(listener);
        PopupWindow pw = new PopupWindow(context);
        int windowWidth = context.getResources().getDimensionPixelSize(R.dimen.width_66_80);

        pw.setWidth(windowWidth);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The background and the outside-touchable flag are set together. With touchOutside true,
        // a touch outside the popup can close it. With false, it stays open until it is dismissed
        // in code.
        if (touchOutside) {
            pw.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.top_bar));
        }else {
            pw.setBackgroundDrawable(null);
        }

        pw.setContentView(layWindow);

        // Focusable so the popup receives key input, including back.
        pw.setFocusable(true);
        pw.setTouchable(true);
        pw.setOutsideTouchable(touchOutside);
        pw.setOnDismissListener(dismissListener);
        return pw;
    }

    /**
     * timeText must yield at least three parts once the unit words become colons. For example,
     * "1小时5分钟9秒" becomes "1:5:9:", and split drops the trailing empty part to give 1, 5, 9, shown
     * as 01, 05, 09. Fewer parts throw an index error.
     */
    public void setUseTextSwitch(TextSwitcher tsHour, TextSwitcher tsMin, TextSwitcher tsSec, String timeText) {
        timeText = timeText.replace("小时", ":").replace("分钟", ":").replace("秒", ":");
        String[] strs = timeText.split(":");

        tsHour.setText(formatStr(strs[0]));
        tsMin.setText(formatStr(strs[1]));
        tsSec.setText(formatStr(strs[2]));

        // Heights are read now. A switcher that has not been laid out has height 0, so its text
        // changes without visible movement.
        Animation inAnim = new TranslateAnimation(0, 0, -tsSec.getHeight(), 0);
        inAnim.setDuration(500);
        Animation outAnim = new TranslateAnimation(0, 0, 0, tsSec.getHeight());
        outAnim.setDuration(500);

        tsSec.setInAnimation(inAnim);
        tsSec.setOutAnimation(outAnim);
        // Text is set before the animations are assigned, so animations armed here apply to the
        // next call. For example, at 00:04:59 the minute switcher is armed and rolls when 00:05:00
        // is shown.
        if ("59".equals(strs[2])) {
            tsMin.setInAnimation(inAnim);
            tsMin.setOutAnimation(outAnim);
        } else {
            tsMin.setInAnimation(null);
            tsMin.setOutAnimation(null);
        }
        // Hours roll only on the update after a 59:59 display. For example, 00:59:59 arms it and
        // 01:00:00 animates.
        if ("59".equals(strs[1]) && "59".equals(strs[2])) {
            tsHour.setInAnimation(inAnim);
            tsHour.setOutAnimation(outAnim);
        } else {
            tsHour.setInAnimation(null);
            tsHour.setOutAnimation(null);
        }
    }

    /**
     * Pads one character to two, so "5" becomes "05". An empty string becomes "0", and longer
     * strings such as "123" are unchanged.
     */
    private String formatStr(String str) {
        if (str.length() < 2) {
            return "0" + str;
        } else {
            return str;
        }
    }


    //算地球两点小距离 ===================//

    public static double GetShortDistance(double lon1, double lat1, double lon2, double lat2)
        {
            // Converts both points from degrees to radians. It then scales the east-west gap by
            // the cosine of the first latitude, takes the north-south gap, and combines the two
            // with Pythagoras. This flat approximation loses accuracy as the points move farther
            // apart.
            double ew1 = lon1 * DEF_PI180;
            double ns1 = lat1 * DEF_PI180;
            double ew2 = lon2 * DEF_PI180;
            double ns2 = lat2 * DEF_PI180;
            double dew = ew1 - ew2;

            // Wraps the longitude gap across the 180° meridian. For example, lon1 179 and lon2
            // -179 give about 6.248 rad, which becomes 2π - 6.248 ≈ 0.035 rad, i.e. 2°.
            if (dew > DEF_PI)
                dew = DEF_2PI - dew;
            else if (dew < -DEF_PI)
                dew = DEF_2PI + dew;

            double dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度(在纬度圈上的投影长度)
            double dy = DEF_R * (ns1 - ns2);        // 南北方向长度(在经度圈上的投影长度)
            // 勾股定理求斜边长
            return Math.sqrt(dx * dx + dy * dy);
        }


    /**
     * Counts mileage_resume rows for the order. It returns true for one or more rows and false for
     * zero rows or any exception while reading. Each call opens a new helper and writable
     * database, which creates the tables if the file is new, and passes helper, db and cursor to
     * Utils.closeDataBase.
     */
    public boolean isDataExist(Context context,String orderId) {
        boolean hasData = false;
        String sql = "select count(order_id) from mileage_resume where order_id = ?;";
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The id is bound as a parameter rather than put into the SQL text. A null orderId becomes
        // the string "null" through String.valueOf.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(orderId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) != 0) {
                        hasData = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.closeDataBase(helper, db, cursor);
            }
        }else {
            Utils.closeDataBase(helper, db, cursor);
        }
        return hasData;
    }

}
