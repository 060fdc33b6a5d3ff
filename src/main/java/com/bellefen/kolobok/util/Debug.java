package com.bellefen.kolobok.util;

import android.util.Log;

import com.bellefen.kolobok.engine.Main;

/**
 * Frame time statistics: each counter n sums its frame times and logs the average every 100
 * frames when Main.LOG is on.
 */
public class Debug {

	private static final String _TAG = "Debug";
	private static final int COUNTERS = 4;
	private static final int REPORT_FRAMES = 100;

	private static long[] _time = new long[COUNTERS];
	private static int[] _frames = new int[COUNTERS];

	public static void registerFrame(long frameTime, int n) {
		_time[n] += frameTime;
		if (++_frames[n] == REPORT_FRAMES) {
			if (Main.LOG)
				Log.d(_TAG, "counter " + n + ": " + (_time[n] / _frames[n]) + " ms a frame");
			_time[n] = 0;
			_frames[n] = 0;
		}
	}
}
