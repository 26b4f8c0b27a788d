/*
 * Counts the total entries across the chargeRuleValueList arrays of every object in a JSON array.
 */
package com.solrevan.driverapp.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class Lib_Tools {
	
	public void showSystemNotice(Context context) {
	}
	/**
	 * Lists of 2 and 3 entries give 5. A parse failure, or an element lacking the key, returns -1.
	 */
	public int getJsonCount(String strJson) {
		JSONArray jsonArray;
		try {
			int iCount = 0;
			jsonArray = new JSONArray(strJson);
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONArray relatives = jsonArray.getJSONObject(i).getJSONArray("chargeRuleValueList");
	    		for(int j = 0; j < relatives.length(); j++)
	    		{
	    			iCount++;
	    		}
			}
			return iCount;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
