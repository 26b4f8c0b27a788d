/*
 * Drives a serial-port printer supplied by MyApplication. print opens the port and powers it on,
 * then starts a thread that drains incoming bytes. It enables printer power through a sysfs GPIO
 * file, sends init bytes and writes the message as GBK bytes. The Print_* and WriteUart* methods
 * share mOutputStream, so they work only after print has set it. destroy feeds a line, disables
 * GPIO power, stops the reader and closes the port, and print must run again before more output.
 */
package com.solrevan.driverapp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class PrintManager {
	private static final String TAG = "PrintManager";
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	byte[] mBuffer;
	protected SerialPort mSerialPort;
	
	private Context context;
	private UtilTools tools;
	private MyApplication mApplication;
	
	public PrintManager(Context con, MyApplication app) {
		context = con;
		mApplication = app;
		tools = new UtilTools(con);
	}
	public Boolean print(String msg){
		// status starts null, so a missing port returns null. That is distinct from false (an
		// exception was caught) and true (the message was written).
		Boolean status = null;
		mBuffer= new byte[1024];
		Arrays.fill(mBuffer, (byte)0x55);

		// Replaces the application passed to the constructor with the one taken from the context.
		mApplication = (MyApplication) context.getApplicationContext();
		try {
			mSerialPort = mApplication.getSerialPort();
			if (mSerialPort == null) {
				return status;
			}
			mSerialPort.PowerOn();
			/* Create a receiving thread */
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			// The previous reader is interrupted before a new one starts, so repeated print calls
			// replace the thread instead of adding another reader.
			if (mReadThread != null)
				mReadThread.interrupt();
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException e) {

			tools.showToast(context.getResources().getString(R.string.error_security));
			return false;
		} catch (IOException e) {
			tools.showToast(context.getResources().getString(R.string.error_unknown));
			return false;
		} catch (InvalidParameterException e) {
			tools.showToast(context.getResources().getString(R.string.error_configuration));
			return false;
		}
		
		if (mSerialPort != null) {
			try{
				// Init runs on every print call, so each message waits about 700 ms first: 500 ms
				// after the GPIO write plus two 100 ms pauses.
				printer_init();
			}catch (Exception e){
				 e.printStackTrace();
				 return false;
			}
			byte[] ByteData = null;
			try {
				// GBK uses two bytes per Chinese character, so three Chinese characters plus one
				// ASCII letter become 7 bytes.
				ByteData = msg.getBytes("GBK");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return false;
			}
			if (ByteData != null)
				try {
					mOutputStream.write(ByteData);
					mOutputStream.flush();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					return false;
				}
		}
		
		status = true;
		return status;
	}
    /*
     * 打开关闭设备电源
     */
    @SuppressLint("NewApi")
	private void writeFile(String filePath, String value) throws IOException{
    	Log.i(TAG,"===printer: writeFile ===");
        File file = new File(filePath);
        if(!file.exists())
        {
            file.setWritable(true);
            file.setReadable(true);
            file.createNewFile();
        }
        BufferedWriter bw= new BufferedWriter(new FileWriter(file));
        try {
            bw.write(value);
            bw.flush();
        } finally {
            bw.close();
        }
    }
	/*------------------------串口驱动类库---------------------------------*/
    private class ReadThread extends Thread {

            /**
             * Loops until interrupted, reading into a fresh 64-byte buffer that is then discarded,
             * so it only drains the port. A null stream or an IOException ends the thread.
             */
            @Override
            public void run() {
                    super.run();
                    while (!isInterrupted()) {
                            try {
                                    byte[] buffer = new byte[64];
                                    if (mInputStream == null)
                                            return;
                                    mInputStream.read(buffer);
                            } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                            }
                    }
            }
    }

	/*----------------------------------
	 * 基础发送函数
	 ---------------------------------*/
    private void WriteUartByte(byte data){
    	// Write errors are logged and swallowed, so callers never learn that a byte was lost.
    	try {
               mOutputStream.write(data);
               mOutputStream.flush();
       } catch (IOException e) {
    	   			Log.e(TAG, e.getMessage());
       }	   	
    }
    
    private void WriteUartByteArray(byte[] data){
    	try {
            mOutputStream.write(data);
            mOutputStream.flush();
    } catch (IOException e) {
	   			Log.e(TAG, e.getMessage());
    }	   	
 }
    public void WriteUartString(String UartData ) {    	
           byte[] ByteData = null;
           try {
                   ByteData = UartData.getBytes("");
           } catch (UnsupportedEncodingException e1) {
                   e1.printStackTrace();
           }
           if (ByteData != null)
                   try {
                           mOutputStream.write(ByteData);
                           mOutputStream.flush();
                   } catch (IOException e) {
               			Log.e(TAG, e.getMessage());
                   }
    }

    /**
     * Byte.toString logs the value in decimal, so 0x0a is logged as 10.
     */
    public void Print_Byte(byte data){
    	WriteUartByte(data);
		 Log.i(TAG,"===send byte to printer: "+Byte.toString(data));
    }
    
    public void Print_ByteArray(byte[] data){
    	WriteUartByteArray(data);
    }

    public void Print_String(String str){
    	WriteUartString(str);
		Log.i(TAG, "===send byte to printer: " + str);
    }

    private void sleep(int ms){
		// An interruption is swallowed and simply ends the pause early.
		try {
			Thread.sleep(ms);
		} catch (Exception e1) {
		}    	
    } 
    
    /*
     * 针对打印机供电是否由引脚控制 
     */
    void printer_init() throws Exception{
    	// A failed GPIO write is only logged and does not stop init. The three byte-array writes
    	// still follow, separated by 100 ms pauses.
    	try {
    		writeFile("/sys/class/misc/gpio_control/PrinterPowerEn", "enable");
    	} catch (IOException e) {
    		Log.i(TAG,"=== write printerpwren error");
    	}
    	
    	sleep(500);
    	Print_ByteArray(new byte[]{});sleep(100);
    	Print_ByteArray(new byte[]{});	sleep(100);
    	Print_ByteArray(new byte[]{});
    }

    void SetPrinterMode(){
    	Print_ByteArray(new byte[]{});
    }
    private void print_LF(){
		// 0x0a is a line feed, which advances the paper one line.
		Print_Byte((byte)0x0a);
    } 
    /*
     * 打开关闭设备电源
     */
    public void PowerOn() {
    	// PowerOn and PowerOff do nothing when no port has been opened.
    	if(mSerialPort!=null)
    	{
    		mSerialPort.PowerOn();
    		MyLog.d(TAG, "");
    	}
    }
    public void PowerOff() {

        	if(mSerialPort!=null)
        	{
        		mSerialPort.PowerOff();
        		MyLog.d(TAG, "");
        	}
    }
	public int FinishCmd(){
		// FinishCmd and RcvState pass straight to the port and throw NullPointerException before
		// print has opened it or after destroy has cleared it.
		return mSerialPort.FinishCmd();
		
	}
	public int RcvState(){
		return mSerialPort.RcvState();
		
	}	
  public void destroy(){
	   /*退出时候执行走纸*/
		if(mSerialPort != null)
		{
			// The line feed is written while the port is still open, and only then is power
			// disabled and the port closed. Clearing mSerialPort makes later destroy calls do
			// nothing.
			print_LF();        	
        	try {
				writeFile("/sys/class/misc/gpio_control/PrinterPowerEn", "disable");
			} catch (Exception e) {
				Log.i(TAG,"=== write printerpwren error");
			}
        	if( mReadThread!=null)
        		mReadThread.interrupt();
        	mApplication.closeSerialPort();
        	mSerialPort = null;
		}
   }
}
