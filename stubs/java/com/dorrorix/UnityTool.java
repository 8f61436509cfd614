// Stand-in for the protector's decoder, which the engine's libraries come with: it only logs
// that it was asked to start. No decoder is written here.
package com.dorrorix;

import android.content.Context;
import android.util.Log;

public class UnityTool {
	public static void DecodeInit(Context context) {
		Log.i("LTE", "DecodeInit " + context.getPackageName());
	}
}
