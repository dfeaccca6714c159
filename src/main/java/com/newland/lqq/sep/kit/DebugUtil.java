/*
 * Sends info and debug messages to Android's log under one fixed tag.
 */
package com.newland.lqq.sep.kit;

import android.util.Log;

public class DebugUtil {
	private static final String TAG = "lqq-sep";

	public static void log_i(String msg) {
		Log.i(TAG, msg);
	}

	public static void log_d(String msg) {
		Log.d(TAG, msg);
	}
}
