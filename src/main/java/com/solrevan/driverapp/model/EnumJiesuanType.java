/*
 * Maps a JiesuanType to its numeric code: XIANJIN 1, HUIYUAN 2, DEFAULT 3, GUAZHANG 4, any other
 * value -1; a null argument throws.
 */
package com.solrevan.driverapp.model;

import com.solrevan.driverapp.myenum.JiesuanType;

public class EnumJiesuanType {

	public static int getJiesuanType(JiesuanType jiesuanType) {
		int type = -1;
		if (jiesuanType.equals(JiesuanType.XIANJIN)) {
			type = 1;
		} else if (jiesuanType.equals(JiesuanType.DEFAULT)) {
			type = 3;
		} else if (jiesuanType.equals(JiesuanType.HUIYUAN)) {
			type = 2;
		} else if (jiesuanType.equals(JiesuanType.GUAZHANG)) {
			type = 4;
		}
		return type;
	}

}
