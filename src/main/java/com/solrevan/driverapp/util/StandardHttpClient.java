/*
 * Sends form-encoded POSTs through Apache HttpClient to a URL kept in a static field that the
 * package-private constructor sets. Both methods read that shared URL and overwrite static fields
 * holding the last status code and body. postString sends its text under the form key content,
 * with 10-second timeouts, and returns the body only on HTTP 200, otherwise null. httppost sends
 * an empty form without timeouts and keeps only the static results.
 */
package com.solrevan.driverapp.util;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.MyApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class StandardHttpClient extends Application{
	private static String httpUrl;
	private static int resultCode;
	private static String result = "";
	private static final int REQUEST_TIMEOUT = 10 * 1000;
    private static final int SO_TIMEOUT = 10 * 1000;
	/**
	 * Each new instance overwrites the URL for every caller, so the static methods use whichever
	 * URL was set last.
	 */
	StandardHttpClient(String httpUrl){
		StandardHttpClient.httpUrl=httpUrl;
	}
	/**
	 * Errors are printed and swallowed, which leaves resultCode and result holding values from any
	 * earlier request.
	 */
	public static void httppost(final BDLocation bdgpsdata,final MyApplication application,
			final Context context){
				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>(); 
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();     
				try {     
				 HttpPost postMethod = new HttpPost(httpUrl);       
				 postMethod.setEntity(new UrlEncodedFormEntity(params, "utf-8"));        
				 HttpResponse response = defaultHttpClient.execute(postMethod);
				 resultCode = response.getStatusLine().getStatusCode();
				 result = EntityUtils.toString(response.getEntity(), "utf-8");
				} catch (UnsupportedEncodingException e) {     
				 e.printStackTrace();     
				} catch (ClientProtocolException e) {     
				 e.printStackTrace();     
				} catch (IOException e) {      
				 e.printStackTrace();     
				}
	}
	public static String postString(String content) { 
		    HttpParams params = new BasicHttpParams();//httpclient参数
		    // Both the connect and read timeouts are 10000 ms. A read stalled longer than 10
		    // seconds throws SocketTimeoutException, and the method returns null.
		    HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
		    HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		    List<BasicNameValuePair> paramsString = new LinkedList<BasicNameValuePair>(); 
		    paramsString.add(new BasicNameValuePair("content", content));
		    DefaultHttpClient defaultHttpClient = new DefaultHttpClient(params);      //根据参数获取defaultHttpClient对象     
		    try {     
		    	HttpPost postMethod = new HttpPost(httpUrl);       
		    	postMethod.setEntity(new UrlEncodedFormEntity(paramsString, "utf-8"));        
		    	HttpResponse response = defaultHttpClient.execute(postMethod);
		    	resultCode = response.getStatusLine().getStatusCode();
		    	result = EntityUtils.toString(response.getEntity(), "utf-8");
		    	// A non-200 reply still overwrites result with its body but returns null, so a 500
		    	// error page yields null.
		    	if(resultCode != 200) 
		    		System.out.println("");
		    	else return result;
		    } catch (SocketTimeoutException e) {
		    	 System.out.println("" + content);
		    } catch (Exception e) {
				System.out.println("发送数据发生异常！要发送的内容：\r\n" + content);
				e.printStackTrace();
			}
		    return null;
	}
}
