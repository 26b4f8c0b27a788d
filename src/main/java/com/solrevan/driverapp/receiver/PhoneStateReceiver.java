/*
 * Tracks phone call state across broadcasts in static fields and, after a call ends, can raise the
 * caller's number for order entry. Ringing records the incoming number, off-hook marks the call as
 * answered, and idle clears the in-call flag. If the phone-order setting is on, no order is
 * counted, and the call was answered with a usable number, that number is checked. The first valid
 * number opens MainActivity with flag -3, and later ones are only appended to a comma-separated
 * stack in shared storage.
 */
package com.solrevan.driverapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.activity.MainActivity;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.UtilTools;

//电话(打进).
public class PhoneStateReceiver extends BroadcastReceiver {
	/**
	 * Set at off-hook, which covers outgoing calls too, and reset at idle.
	 */
	private static boolean answering = false;
	/**
	 * Set only while ringing, so an outgoing call leaves it null and is skipped at idle.
	 */
	private static String number = null;
	private static UtilTools tools =null;
	/**
	 * Public flag that is true from ringing or off-hook until idle.
	 */
	public static boolean iscalling = false; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d("action == " +intent.getAction());
		if(tools==null){
			tools = new UtilTools(context);
		}
		if(!tools.getBooleanFromShared("sp_is_login", false))
			return;
		
		TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tpm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:{
			// 打进电话..
			number = intent.getStringExtra("incoming_number");
			iscalling = true;
			break;
		}
		case TelephonyManager.CALL_STATE_OFFHOOK:{
			// 接听或者拨出.
			answering = true;
			iscalling = true;			
			break;
		}
		case TelephonyManager.CALL_STATE_IDLE:{
			// 挂断.
			iscalling = false;
			MyLog.d("CALL_STATE_IDLE ... answering == "+answering
					+"number == "+number);
			// This break skips the reset at the end of the idle case, so answering and number
			// carry over to the next broadcast.
			if(tools.getIntFromShared("int_phone_order", 0)==0){//来电显示功能没开启
				break;
			}
			int currentOrderCount = tools.getIntFromShared("sp_count_order",0);			
			if(answering&&currentOrderCount==0
					&&number!=null&&!"".equals(number)&&!"null".equals(number)){
				// 通话结束.
				if(StaticTools.isPhone(number)){
					if(isValidPhone(context, number)){
						//合法电话.	
						String str_incall = tools.getStringFromShared("sp_str_incall_stack", "null");
						// The string "null" marks an empty stack. From empty, number A opens the
						// screen and stores "A", and a later B makes it "A,B" with no new screen.
						if("null".equals(str_incall)){	
							Intent it = new Intent(context,MainActivity.class);
							it.putExtra("flag", -3);
							it.putExtra("number", number);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
							tools.writeObjectToShared("sp_str_incall_stack",number);
						}else{	
							str_incall = str_incall +","+number;
							tools.writeObjectToShared("sp_str_incall_stack",str_incall);
						}
					}
				}				
			}
			answering = false;
			number = null;
			break;
		}
		}
	}

	//判断号码是否合法
	private boolean isValidPhone(Context context,String _number){
		
		boolean isValid = true;

		// The +86 prefix is removed only for this lookup, so "+86" plus a listed number still
		// counts as invalid.
		_number = _number.replace("+86", "");
		String[] invalids = context.getResources().getStringArray(R.array.invalid_phone);
		for(int i=0;i<invalids.length;i++){
			if(_number.equals(invalids[i])){
				isValid = false;
				break;
			}		
		}
		
		return isValid;
	}
	
}
