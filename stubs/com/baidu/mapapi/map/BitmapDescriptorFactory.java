// Stand-in for the Baidu map SDK class BitmapDescriptorFactory: makes BitmapDescriptor values.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
	/** Copies the bitmap, since callers pass a view's drawing cache that is reused later. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
	}
}
