/*
 * Splash screen that resets session preferences: logged out, the back-to-city flag false, and the
 * call stack and guest location set to the string "null". It then schedules a message for one
 * second later on the UI handler and deletes every database named in
 * MySQLiteOpenHelper.old_dbNames. When the message arrives, the handler starts LoginActivity and
 * finishes this activity, so back does not return to the splash.
 */
package com.solrevan.driverapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;

/**
 * 欢迎界面
 */
public class Began extends BaseActivity {

    final int msg_1 = 1;

    @SuppressLint("HandlerLeak")
    Handler UIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case msg_1:
                Intent intent = new Intent(Began.this,
                        LoginActivity.class);

                startActivity(intent);
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.began);

        // 设定司机未登录状态
        writeObjectToShared("sp_is_login", false);
        //将callInfo的栈清空
        writeObjectToShared("sp_str_incall_stack","null");
        //将返回城市记录标志置为false
        writeObjectToShared("sp_is_backtocity",false);
        //清空存储的addlist
        writeObjectToShared("sp_guest_loc","null");

        // The deletion loop below runs right after scheduling, on the main thread, so it finishes
        // before the delayed message is handled.
        Message msg = UIHandler.obtainMessage();
        msg.what = msg_1;
        UIHandler.sendMessageDelayed(msg, 1000);
        
        // 删除旧版本的数据库
        for (int i = 0; i < MySQLiteOpenHelper.old_dbNames.length; i++) {
            this.deleteDatabase(MySQLiteOpenHelper.old_dbNames[i]);
        }
    }
}
