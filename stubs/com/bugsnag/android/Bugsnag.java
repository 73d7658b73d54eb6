// Stand-in for Bugsnag's error reporting: reports are logged, as no Bugsnag server can be had.
package com.bugsnag.android;

import android.util.Log;

public class Bugsnag {

	private static final String TAG = "Bugsnag";

	public static void notify(Throwable exception) {
		Log.e(TAG, "Error report", exception);
	}
}
