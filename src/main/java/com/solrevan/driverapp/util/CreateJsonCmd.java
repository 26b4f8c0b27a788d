/*
 * Builds the JSON request strings the driver client sends to its server, plus two form-parameter
 * maps. createCmd picks a branch by command name and writes "cmd", "ver" and that command's own
 * fields, taken from driverBh and the positional params array. Settlement works differently:
 * getDDJSCmdJson builds the whole packet, and createCmd("DDJS", ...) returns params[0] unchanged.
 * createGpsCmd and createFirstWaitCmd turn a Baidu location into a position packet with
 * fixed-precision coordinate strings and a send timestamp. When building fails they fall back to
 * getDefaultJsonObject or createFirstWaitCmdDefaultJsonObject, which send zero coordinates. All
 * methods are static, and the only shared state is chargeRuleList, set through setJSONArray.
 */
package com.solrevan.driverapp.util;

import com.baidu.location.BDLocation;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.RechargeParams;
import com.solrevan.driverapp.model.VersionInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateJsonCmd {
	
	//价格计算规则
	static JSONArray chargeRuleList = null;
	
	/**
	 * Each branch reads a fixed number of leading entries from params, so the array must hold at
	 * least that many (LOGIN needs 3, NEWORDER 6). A shorter array throws
	 * ArrayIndexOutOfBoundsException, which is not caught here. Key spelling differs between
	 * branches and must match what the server reads: COMMENTLIST, NOTICELIST, NOTICEREAD and
	 * JIESUANMODE send "driverBh", while most others send "driverbh".
	 */
	public static String createCmd(String cmd, String driverBh,  String[] params, String version) {
		JSONObject cmdJsonObj = new JSONObject();
		
		try {
			if("LOGIN".equals(cmd)){
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				// LOGIN is the only branch that adds the device IMEI, read from the static
				// MyApplication.imei at call time.
				cmdJsonObj.put("imei", MyApplication.imei);
				cmdJsonObj.put("username", params[0]);
				cmdJsonObj.put("userpwd", params[1]);
				cmdJsonObj.put("agentID", params[2]);
				
				return cmdJsonObj.toString();
			}else if("FINDJOB".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				
				return cmdJsonObj.toString();
			}else if("DDXX".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				
				return cmdJsonObj.toString();
			}else if("RWQD".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				
				return cmdJsonObj.toString();
			}else if("QUIT".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				
				return cmdJsonObj.toString();
			}else if("CALLORDER".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("contacttel", params[0]);
				cmdJsonObj.put("orderstatus", params[1]);
				cmdJsonObj.put("remark", params[2]);
		 
				return cmdJsonObj.toString();
			}else if("INCOMESTATISTICS".equals(cmd)) {
			
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
		 
				return cmdJsonObj.toString();
			}else if("ORDERINCOMELIST".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("type", params[0]);
				cmdJsonObj.put("page", params[1]);
		 
				return cmdJsonObj.toString();
			}else if("ORDERINCOMEINFO".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				// ORDERINCOMEINFO sends no driver number at all, only the order id from params[0].
				cmdJsonObj.put("orderid", params[0]);
		 
				return cmdJsonObj.toString();
			}else if("DRIVERACCOUNTLOG".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				// This branch takes the driver number from params[0] and ignores the driverBh
				// argument; CHANGEPASSWORD and NEWORDER below do the same with params[1] and
				// params[0].
				cmdJsonObj.put("driverbh", params[0]);
				cmdJsonObj.put("page", params[1]);
		 
				return cmdJsonObj.toString();
			}else if("COMMENTLIST".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("page", params[0]);
				cmdJsonObj.put("driverBh", driverBh);
		 
				return cmdJsonObj.toString();
			}else if("CHANGEPASSWORD".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("newPassword", params[0]);
				cmdJsonObj.put("driverbh", params[1]);
		 
				return cmdJsonObj.toString();
			}else if("NEWORDER".equals(cmd)) {
				// NEWORDER expects six params in this order: driver number, contact phone, user
				// name, start address, plate and plate number.
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", params[0]);
				cmdJsonObj.put("contacttel", params[1]);
				cmdJsonObj.put("usename", params[2]);
				cmdJsonObj.put("startaddress", params[3]);
				cmdJsonObj.put("plate", params[4]);
				cmdJsonObj.put("plate_num", params[5]);
				
				return cmdJsonObj.toString();
			}else if("NOTICELIST".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverBh", driverBh);
				cmdJsonObj.put("page", params[0]);
		 
				return cmdJsonObj.toString();
				
			}else if("NOTICEREAD".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverBh", driverBh);
				cmdJsonObj.put("nid", params[0]);
		 
				return cmdJsonObj.toString();
			}else if("QUREYCOUPON".equals(cmd)) {//优惠劵查询接口
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("couponBh", params[0]);
				cmdJsonObj.put("driverbh", driverBh);
		 
				return cmdJsonObj.toString();
			}else if("SAMEDES".equals(cmd)) {//同路返程
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("type", params[0]);
		 
				return cmdJsonObj.toString();
			}else if ("DRIVERLIST".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				// DRIVERLIST sends lon, lat, status, maxdriver and maxcardriver exactly as the
				// strings given in params[0] to params[4].
				cmdJsonObj.put("lon", params[0]);
				cmdJsonObj.put("lat", params[1]);
				cmdJsonObj.put("status", params[2]);
				cmdJsonObj.put("maxdriver", params[3]);
				cmdJsonObj.put("maxcardriver", params[4]);
				return cmdJsonObj.toString();
				
			}else if ("ADVICEBACK".equals(cmd)) {
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverName", params[0]);
				cmdJsonObj.put("DriverTel", params[1]);
				cmdJsonObj.put("agentID", params[2]);
				cmdJsonObj.put("adviceContent", params[3]);
				return cmdJsonObj.toString();
				
			}else if ("NORESP".equals(cmd)) {//没有响应
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				return cmdJsonObj.toString();
			}else if ("RWKS".equals(cmd)) {//任务开始
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				return cmdJsonObj.toString();
			}else if ("RWJS".equals(cmd)) {//任务结束
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				return cmdJsonObj.toString();
				
				
			}else if ("DDJS".equals(cmd)) {//订单结算,直接返回已构造好的json串
				// DDJS builds nothing: params[0] must already be the complete packet, such as the
				// string from getDDJSCmdJson, and it is returned as given, null included.
				return  params[0];
			}else if("SENDCODEMSG".equals(cmd)){
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("orderid", params[0]);
				cmdJsonObj.put("agentID", params[1]);
				cmdJsonObj.put("mobile", params[2]);
				return cmdJsonObj.toString();
			}else if("GETUSERTYPE".equals(cmd)){
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("agentID", params[0]);
				cmdJsonObj.put("mobile", params[1]);
				cmdJsonObj.put("orderid", params[2]);
				return cmdJsonObj.toString();
			}else if("GETUSEROTHERINFO".equals(cmd)){
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("agentID", params[0]);
				cmdJsonObj.put("mobile", params[1]);
				cmdJsonObj.put("orderid", params[2]);
				cmdJsonObj.put("type", params[3]);
				return cmdJsonObj.toString();
			}else if("JIESUANMODE".equals(cmd)){//返回结算类型
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverBh", driverBh);
				// JIESUANMODE reads five params in order: agent id, order id, client phone,
				// password and settlement type.
				cmdJsonObj.put("agentID", params[0]);
				cmdJsonObj.put("orderID", params[1]);
				cmdJsonObj.put("clientTel", params[2]);
				cmdJsonObj.put("password", params[3]);
				cmdJsonObj.put("jiesuanType", params[4]);
				return cmdJsonObj.toString();
			}else if("XIAZAIKEHUDUAN".equals(cmd)){//推荐下载客户端,绑定客户电话
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				cmdJsonObj.put("tel", params[0]);
				return cmdJsonObj.toString();
			}else if("DRIVERBINDINGCLIENT".equals(cmd)){//绑定记录
				cmdJsonObj.put("cmd", cmd);
				cmdJsonObj.put("ver", version);
				cmdJsonObj.put("driverbh", driverBh);
				return cmdJsonObj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when no branch matched cmd or a put threw JSONException, so callers must
		// handle a null result.
		return null;
	}
	
	
	public static void setJSONArray(JSONArray chargeRuleList) {
		// Overwrites the shared rule array for all later readers; passing null clears it.
		CreateJsonCmd.chargeRuleList = chargeRuleList;
	}
	
	
	//可用订单结算，返回整个json串
	public static String getDDJSCmdJson(OrderInfo info, String driverBh, String chargeruleid, 
			String paymode, String rule, String version, double hotelfee) {
		// Stays null, and is returned as null, if any put throws JSONException.
		String ddjsCmd = null;
		
		JSONObject cmdJsonObj = new JSONObject();
		
		try {
			
			cmdJsonObj.put("ver", version);
			cmdJsonObj.put("cmd", "DDJS");
			cmdJsonObj.put("driverbh", driverBh);
			cmdJsonObj.put("orderid", info.orderid);
			// totalprice is built from djPrice and hotelfee. Like waitprice, djtime, waittime and
			// distance, it is sent as a string rather than a JSON number because of the trailing +
			// "".
			cmdJsonObj.put("totalprice", info.djPrice + hotelfee + "");
			cmdJsonObj.put("waitprice", info.waitPrice + "");
			cmdJsonObj.put("plate", info.plate);
			cmdJsonObj.put("plate_num", info.plate_num);
			cmdJsonObj.put("endaddrs", info.endaddress);
			cmdJsonObj.put("djtime", info.djTimeInMissis + "");
			cmdJsonObj.put("waittime", info.waitTimeInMillis + "");
			cmdJsonObj.put("distance", info.distacne + "");
			// rule, paymode and chargeruleid are passed through unchanged from the caller.
			cmdJsonObj.put("rule", rule  );
			cmdJsonObj.put("paymode", paymode);
			cmdJsonObj.put("chargeruleid", chargeruleid);
			ddjsCmd = cmdJsonObj.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ddjsCmd;
	}
	
	
	public static String createGpsCmd(BDLocation location, String driverBh, String version) {
		// Any exception, including a null location, replaces the result with the zero-coordinate
		// packet from getDefaultJsonObject, which carries no "ver" field.
		String gpsCmd = null;
		try {
			//构造轨迹数据包
			DecimalFormat weiduformat  = new DecimalFormat("##.0000");
			// Both coordinate patterns keep exactly four decimals, rounding half-even; for
			// example, 116.40739 becomes "116.4074". Neither pattern requires an integer digit, so
			// a zero coordinate formats as ".0000".
			DecimalFormat jingduformat = new DecimalFormat("###.0000");
			// Direction and speed are rounded to whole numbers, so 42.6 is sent as "43".
			DecimalFormat directionformat = new DecimalFormat("###");
			DecimalFormat speedformat = new DecimalFormat("###");
			SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyMMddHHmmss");
			
			// 发送的日期时间
			long datemilles = new java.util.Date().getTime();
			// The send time uses the device's default time zone and is twelve digits: two-digit
			// year, then month, day, hour, minute and second.
			String datetime = dateTimeformat.format(datemilles);
			
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			// A reading above 1000000 is divided by a million, so 39915000 becomes 39.915; values
			// at or below that threshold pass through unchanged.
			if (lat > 1000000) {
				lat =  lat / 1000000.0;
			}
			
			if (lng > 1000000) {
				lng =  lng / 1000000.0;
			}
			
			// If the check fails, the packet is still built, but with both coordinates zeroed
			// instead of the rejected values.
			if (!Utils.isValidLocation(lng, lat)) {
				lng = 0;
				lat = 0;
			}
			
			String slon = jingduformat.format(lng);
			String slat = weiduformat.format(lat);
			
			// 有效定位
			String valid = "GSM";
			
			// 方向
			String direction = "0";
			
	 
			// 速度
			String speed = "0";
			 
	 
			// Only a GPS-type fix supplies real speed and direction and is labeled "GPS". A
			// location type of -1 is labeled "AGPS", and every other type keeps "GSM" with speed
			// and direction "0".
			if(location.getLocType()==BDLocation.TypeGpsLocation){
			    // GPS定位结果
				speed = speedformat.format(location.getSpeed());
				direction = directionformat.format(location.getDirection());
				valid = "GPS";
			} else if(location.getLocType() == -1) {
				valid = "AGPS";
			}
		
			JSONObject locJsonObj = new JSONObject();
			locJsonObj.put("cmd", "GPS");
			locJsonObj.put("ver", version);
			locJsonObj.put("driverbh", driverBh);
			locJsonObj.put("valid", valid);
			locJsonObj.put("latitude", slat);
			// The hemisphere signs are fixed at N and E whatever the sign of the coordinate.
			locJsonObj.put("latitudesign", "N");
			locJsonObj.put("longitude", slon);
			locJsonObj.put("longitudesign", "E");
			locJsonObj.put("speed", speed);
			locJsonObj.put("direction", direction);
			locJsonObj.put("datetime", datetime);
			
			gpsCmd = locJsonObj.toString();
			
		} catch (java.lang.Exception e) {
			gpsCmd = getDefaultJsonObject(driverBh);
		}
		
		return gpsCmd;
	}
	
	
	//创建默认gps包，传输时用
	public static String getDefaultJsonObject(String driverBh) {
		// Uses the same keys as createGpsCmd except "ver", with zero position, speed and
		// direction; only the timestamp varies between calls. Returns null if building throws.
		String defaultObj = null;
		
		try {
			JSONObject locJsonObj = new JSONObject();
			locJsonObj.put("cmd", "GPS");
			locJsonObj.put("driverbh", driverBh);
			locJsonObj.put("valid", "GSM");
			
			locJsonObj.put("latitude", "0");
			locJsonObj.put("latitudesign", "N");
			locJsonObj.put("longitude", "0");
			locJsonObj.put("longitudesign", "E");
			locJsonObj.put("speed", "0");
			locJsonObj.put("direction", "0");
			
			//构造轨迹数据包
			SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyMMddHHmmss");
			// 发送的日期时间
			long datemilles = new java.util.Date().getTime();
			String datetime = dateTimeformat.format(datemilles);
			locJsonObj.put("datetime", datetime);
			
			defaultObj = locJsonObj.toString();
		} catch (java.lang.Exception e) {
			defaultObj = null;
		}
		return defaultObj;
		
	}
	
	
	//司机上报页面,gps坐标,参数:location,orderId,driverBh,version
	public static String createFirstWaitCmd(BDLocation location, String orderId, String driverBh, String version) {
		// On any exception this is replaced by the zero-coordinate FIRSTWAIT packet for the same
		// driver, order and version.
		String raltimePositionCmd = null;
		try {
			//构造轨迹数据包
			DecimalFormat weiduformat  = new DecimalFormat("##.0000");
			DecimalFormat jingduformat = new DecimalFormat("###.0000");
			DecimalFormat directionformat = new DecimalFormat("###");
			DecimalFormat speedformat = new DecimalFormat("###");
			SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyMMddHHmmss");
			
			// 发送的日期时间
			long datemilles = new java.util.Date().getTime();
			String datetime = dateTimeformat.format(datemilles);
			
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			if (lat > 1000000) {
				lat =  lat / 1000000.0;
			}
			
			if (lng > 1000000) {
				lng =  lng / 1000000.0;
			}
			
			// Scaling and formatting match createGpsCmd, but here validation goes through
			// StaticTools, and a failure is written to the driving log before the coordinates are
			// zeroed.
			if (!StaticTools.isValidLocation(lng, lat)) {
				String logStr = "这不科学  isValidLocation失败 .. lon==" + lng + ";lat:" + lat;
				MyLog.d("DogService", logStr);//记行车日志
				lng = 0;
				lat = 0;
			}
			
			String slon = jingduformat.format(lng);
			String slat = weiduformat.format(lat);
			
			// 有效定位
			String valid = "GSM";
			
			// 方向
			String direction = "0";
			
	 
			// 速度
			String speed = "0";
			 
	 
			if(location.getLocType()==BDLocation.TypeGpsLocation){
			    // GPS定位结果
				speed = speedformat.format(location.getSpeed());
				direction = directionformat.format(location.getDirection());
				valid = "GPS";
			} else if(location.getLocType() == -1) {
				valid = "AGPS";
			}
			
			
		
			JSONObject locJsonObj = new JSONObject();
			locJsonObj.put("cmd", "FIRSTWAIT");
			// agentid is read from the static MyConstants.config_agentid at call time, not passed
			// in, so both FIRSTWAIT builders send the same value.
			locJsonObj.put("agentid",  MyConstants.config_agentid); // 城市代码(运营商)
			locJsonObj.put("orderid", orderId);
			
			locJsonObj.put("driverbh", driverBh);
			locJsonObj.put("valid", valid);
			
			locJsonObj.put("latitude", slat);
			locJsonObj.put("latitudesign", "N");
			locJsonObj.put("longitude", slon);
			locJsonObj.put("longitudesign", "E");
			locJsonObj.put("speed", speed);
			locJsonObj.put("direction", direction);
			locJsonObj.put("datetime", datetime);
			locJsonObj.put("ver", version);
			
			raltimePositionCmd = locJsonObj.toString();
			
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			raltimePositionCmd = createFirstWaitCmdDefaultJsonObject(driverBh, orderId, version);
		}
		
		return raltimePositionCmd;
	}
	
	
	//创建默认FIRSTWAIT包，传输时用
	public static String createFirstWaitCmdDefaultJsonObject(String driverBh, String orderId, String version) {
		// Unlike getDefaultJsonObject, this keeps "ver" and adds agentid and orderid. Returns null
		// if building throws.
		String defaultObj = null;
		
		try {
			JSONObject locJsonObj = new JSONObject();
			locJsonObj.put("ver", version);
			locJsonObj.put("cmd", "FIRSTWAIT");
			locJsonObj.put("agentid",  MyConstants.config_agentid); // 城市代码(运营商)
			locJsonObj.put("orderid", orderId);
			
			locJsonObj.put("driverbh", driverBh);
			locJsonObj.put("valid", "GSM");
			
			locJsonObj.put("latitude", "0");
			locJsonObj.put("latitudesign", "N");
			locJsonObj.put("longitude", "0");
			locJsonObj.put("longitudesign", "E");
			locJsonObj.put("speed", "0");
			locJsonObj.put("direction", "0");
			
			//构造轨迹数据包
			SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyMMddHHmmss");
			// 发送的日期时间
			long datemilles = new java.util.Date().getTime();
			String datetime = dateTimeformat.format(datemilles);
			locJsonObj.put("datetime", datetime);
			
			defaultObj = locJsonObj.toString();
		} catch (java.lang.Exception e) {
			defaultObj = null;
		}
		return defaultObj;
		
	}
	
	
	//支付宝支付
	public static Map<String, String> getAliPaycheck(RechargeParams rParams, String agentID, String httpUrl){
    			// Names and values are parallel arrays, so the entry at index i of one pairs with
    			// index i of the other; both must keep the same length and order.
    			String[] paramNameArr = new String[] {"ver", "clientTel", "accountNum", "amount", "type", "driverBh", "agentID" };
    			String[] paramValueArr = new String[] {rParams.getVer(), rParams.getClientTel(), rParams.getAccountNum(),  (rParams.getAmount() + ""), 
    					(rParams.getType() + ""), rParams.getDriverBh(), agentID}; //与服务器对应
    			// A HashMap does not keep the array order, so the parameters come out in hash
    			// order.
    			Map<String, String> postMap = new HashMap<String, String>();
    			for (int i = 0; i < paramNameArr.length; i++) {
    				postMap.put(paramNameArr[i], paramValueArr[i]);
    			}
    			
    			return postMap;
	}
	
	
	//检查软件升级,没有用JSON
	public static Map<String, String> getCheckSoftwareVersion(VersionInfo vInfo, String agentID, String httpUrl){
						// Uses the same parallel-array pairing as getAliPaycheck; each value goes
						// into the map exactly as VersionInfo returns it.
						String[] paramNameArr = new String[] {"ver", "type", "agentID"};
						String[] paramValueArr = new String[] {vInfo.getVer(), vInfo.getType(), agentID};
						Map<String, String> postMap = new HashMap<String, String>();
						for (int i = 0; i < paramNameArr.length; i++) {
							postMap.put(paramNameArr[i], paramValueArr[i]);
						}
						
						return postMap;
	}
}
