/*
 * Appends timestamped lines of text to .txt files under the root path held in MyConstants, either
 * to a fixed file chosen by Type or to a file the caller names. Callers get the shared instance
 * from getInstance and call one of the two writer overloads. Each call opens its file in append
 * mode, writes one "time : text" line and closes the file again.
 */
package com.solrevan.driverapp.util;

import com.solrevan.driverapp.MyConstants;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 将运行信息保存到SD卡
 */
public class WriteTxtToSDCard {

    private static final String TAG = "WriteTxtToSDCard -->> ";
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static WriteTxtToSDCard instance;

    public static WriteTxtToSDCard getInstance() {
        if(instance == null) {
            instance = new WriteTxtToSDCard();
        }
        return instance;
    }

    /**
     * Each constant picks one fixed file name in writer(String, Type), such as Debug for
     * debug.txt.
     */
    public enum Type {
        Exception,
        Debug,
        Info,
        Error,
        Log}  ;


    /**
     * 将文本追加写入SDCard(统一预定义txt的文件名)
     * @param str 要写入的文本
     * @param type 决定写入哪个txt文件
     */
    public void writer(String str,Type type){
        // Nothing is written unless an SD card is present and debug mode is on. Otherwise the text
        // is dropped, and a log line records that only in debug mode (MyLog is silent otherwise).
        if(!StaticTools.isHavedSDcard()){
            MyLog.e(TAG + " 往SDCard写入txt时 未检测到内存卡...");
            return;
        }else if(!MyConstants.debug){
            MyLog.d(TAG, "非dug模式，不作写入 ... ");
            return;
        }

        FileWriter fw = null;
        // Uses a four-digit year and 24-hour clock; taken before the file is opened.
        String time = getDate("yyyy-MM-dd HH:mm:ss");
        // Joined to file names with no separator added, so it must end with one for the files to
        // land inside that directory.
        String rootPath = MyConstants.RootPath;
        try {
            // A null type throws NullPointerException here, which the IOException handler does not
            // catch.
            switch (type) {
                case Debug:
                    fw = new FileWriter(rootPath + "debug.txt", true);
                    break;
                case Error:
                    fw = new FileWriter(rootPath + "error.txt", true);
                    break;
                case Exception:
                    fw = new FileWriter(rootPath +"exception.txt", true);
                    break;
                case Info:
                    fw = new FileWriter(rootPath +"info.txt", true);
                    break;
                case Log:
                    fw = new FileWriter(rootPath +"log.txt", true);
                    break;
            }
            // A newline inside str continues the entry on a new line with no timestamp.
            fw.write(time + " : " + str + "\n");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when the write fails; errors are only
            // printed, never returned to the caller.
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 将文本追加写入SDCard(自定义txt的文件名)
     * @param str 要写入的文本
     * @param txtName 文件名，必须以 .txt 结尾
     */
    public void writer(String str,String txtName){

        if(!StaticTools.isHavedSDcard()){
            MyLog.e(TAG + " 往SDCard写入txt时 未检测到内存卡...");
            return;
        }else if(!MyConstants.debug){
            MyLog.d(TAG, "非dug模式，不作写入 ... ");
            return;
        }else if(!txtName.endsWith(".txt")){
            MyLog.d(TAG,"文件名必须为 .txt结尾 ... (不作写入)");
            return;
        }
        FileWriter fw = null;
        String time = getDate("yyyy-MM-dd HH:mm:ss");
        String rootPath = MyConstants.RootPath;
        try {
            fw = new FileWriter(rootPath + txtName, true);
            fw.write(time + " : " + str + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getDate(String format) {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }
}
