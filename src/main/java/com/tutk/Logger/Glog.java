package com.tutk.Logger;

import android.util.Log;

/**
 * The download managers' logger.
 */
public class Glog {
	/**
	 * Logs msg at info level to Android's log under tag.
	 */
	public static void I(String tag, String msg) {
		Log.i(tag, msg);
	}
}
