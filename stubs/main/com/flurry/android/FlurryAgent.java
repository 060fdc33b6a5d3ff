package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which can't be had here: it sends nothing and only
 * logs the start and end of each session.
 */
public class FlurryAgent {

	private static final String _TAG = "FlurryAgent";

	/**
	 * The apiKey is ignored here; Flurry's agent uses it to tie sessions to the app.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(_TAG, "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(_TAG, "session ended: " + context.getClass().getSimpleName());
	}
}
