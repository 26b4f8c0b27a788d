// Stand-in for the Baidu map SDK class BitmapDescriptorFactory: makes BitmapDescriptor values.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
	/** The picture is not kept: this map draws nothing. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor();
	}
}
