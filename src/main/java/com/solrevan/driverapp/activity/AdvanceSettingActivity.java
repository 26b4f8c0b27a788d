/*
 * Edits two on/off flags and two integers, which the toasts label as mileage and time increments,
 * all kept in shared preferences. init loads the four stored values into the views and counts
 * charge_rule_value rows for the title. onClick toggles the flags in memory only, so nothing is
 * stored until Save checks both fields and writes all four keys. Clear resets the views and the
 * stored values at once, without needing Save.
 */
package com.solrevan.driverapp.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.util.Utils;

public class AdvanceSettingActivity extends BaseActivity implements OnClickListener{

    private Button btnSave;
    private Button btnClear;//一键清除
    private TextView tvDis;
    private TextView tvSec;
    private EditText etDis;
    private EditText etSec;
    private TextView tvTitle;//标题
    
    /**
     * These hold the unsaved toggle state: they start from preferences and are written back only
     * by the Save branch.
     */
    private boolean isDis;
    private boolean isSec;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        init();
    }
    private void init(){
        btnSave = (Button)findViewById(R.id.btn_activity_advance_setting_save);
        btnClear = (Button)findViewById(R.id.btn_activity_advance_setting_clear);
        tvDis = (TextView)findViewById(R.id.tv_activity_advance_setting_dis);
        tvSec = (TextView)findViewById(R.id.tv_activity_advance_setting_sec);
        etDis = (EditText)findViewById(R.id.et_activity_advance_setting_dis);
        etSec = (EditText)findViewById(R.id.et_activity_advance_setting_sec);
        tvTitle = (TextView)findViewById(R.id.tv_activity_advance_setting_title);
        
        isDis = getBooleanFromShared("sp_is_advance_setting_dis",false);
        isSec = getBooleanFromShared("sp_is_advance_setting_sec",false);
        if(isDis){
            tvDis.setText("点击关闭");
        }
        if(isSec){
            tvSec.setText("点击关闭");
        }
        int intDis = getIntFromShared("sp_int_advance_setting_dis",0);
        int intSec = getIntFromShared("sp_int_advance_setting_sec",0);
        // 0 is both the stored default and a value Save refuses, so a stored 0 means unset and
        // leaves the field empty.
        if(intDis!=0){
            etDis.setText(""+intDis);
        }
        if(intSec!=0){
            etSec.setText(""+intSec);
        }
        tvTitle.setText("高级设置(rows:"+this.getTabCount()+")");
        btnSave.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        tvDis.setOnClickListener(this);
        tvSec.setOnClickListener(this);
    }
    /**
     * Counts the charge_rule_value rows whose ruletime_id is not NULL, since SQL count(column)
     * skips NULLs. Any exception leaves the result at 0. The finally block passes the helper,
     * database and cursor to Utils.closeDataBase whether or not the query succeeded, and some of
     * them may still be null.
     */
    public int getTabCount() {
        int result = 0;
        MySQLiteOpenHelper dbHelper = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            dbHelper = new MySQLiteOpenHelper(this);
            database = dbHelper.getReadableDatabase();

            String query = "select count(ruletime_id) from charge_rule_value;";// 计费规则
            cursor = database.rawQuery(query,null);
            // A count query returns exactly one row, so moveToFirst normally succeeds and the
            // count replaces the default 0.
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            Utils.closeDataBase(dbHelper, database, cursor);
        }
        return result;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_activity_advance_setting_dis:
            // Each tap flips the flag. The label names the action the next tap performs, so an
            // enabled flag shows the "tap to turn off" text.
            isDis = isDis?false:true;
            tvDis.setText(isDis?"点击关闭":"点击开启");
            break;
        case R.id.tv_activity_advance_setting_sec:
            isSec = isSec?false:true;
            tvSec.setText(isSec?"点击关闭":"点击开启");
            break;
        case R.id.btn_activity_advance_setting_save:
            String strDis = etDis.getText().toString().trim();
            String strSec = etSec.getText().toString().trim();
            if(strDis == null){
                showToast("自增里程不能为空");
                break;
            }
            // The checks run in order, and the first one that fails ends the case with break, so
            // only one toast appears. The comparison is on text, so it matches only the exact
            // string "0".
            if("0".equals(strDis)){
                showToast("自增里程不能为0");
                break;
            }
            if("".equals(strDis)||"null".equals(strDis)){
                showToast("自增里程不能为空");
                break;
            }
            if(strSec == null){
                showToast("自增时间不能为空");
                break;
            }
            if("0".equals(strSec)){
                showToast("自增时间不能为0");
                break;
            }
            if("".equals(strSec)||"null".equals(strDis)){
                showToast("自增时间不能为空");
                break;
            }
            
            // The number input makes non-digit text unlikely, but a value too large for an int
            // throws NumberFormatException here; it is refused like the checks above.
            int intDis, intSec;
            try {
                intDis = Integer.parseInt(strDis);
                intSec = Integer.parseInt(strSec);
            } catch (NumberFormatException e) {
                showToast("数值过大");
                break;
            }
            // All four keys are written together, and only after both numbers parse. A refused
            // save leaves the previously stored values unchanged and keeps the screen open.
            writeObjectToShared("sp_is_advance_setting_dis", isDis);
            writeObjectToShared("sp_is_advance_setting_sec", isSec);
            writeObjectToShared("sp_int_advance_setting_dis", intDis);
            writeObjectToShared("sp_int_advance_setting_sec", intSec);
            showToast("保存成功");
            this.finish();
            break;
        case R.id.btn_activity_advance_setting_clear:
            tvDis.setText("点击开启");
            tvSec.setText("点击开启");
            // Setting the text to null empties the fields. The preferences are reset right away,
            // so Clear takes effect even if Save is never pressed, and the screen stays open.
            etDis.setText(null);
            etSec.setText(null);
            writeObjectToShared("sp_is_advance_setting_dis", false);
            writeObjectToShared("sp_is_advance_setting_sec", false);
            writeObjectToShared("sp_int_advance_setting_dis", 0);
            writeObjectToShared("sp_int_advance_setting_sec", 0);
            break;
        default:
            break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
