package com.bellefen.kolobok.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device facts read once at start: the platform version and whether the screen is large enough
 * to be worth smooth texture filtering.
 */
public class DeviceProperty {

	public static int SDK_INT;
	public static boolean mHighEnd;

	public static void init(Activity activity) {
		SDK_INT = Build.VERSION.SDK_INT;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mHighEnd = Math.max(metrics.widthPixels, metrics.heightPixels) >= 800;
	}
}
