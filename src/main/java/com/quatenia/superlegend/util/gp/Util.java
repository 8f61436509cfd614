/*
 * Writes msg to the Android log at info level under tag.
 */
package com.quatenia.superlegend.util.gp;

public class Util {

	public static void Log(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
