/*
 * Loads two native libraries for the game, first by absolute path under the app's native library
 * directory and, if that fails to link, by library name through the normal search path, then runs
 * UnityTool.DecodeInit and reports success.
 */
package com.dorrorix;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class Dll implements IGameStub {
    @Override
    public boolean initGame(Context context) {
        String libmono = null;
        String libexecdll = null;
        try {
            String libPath = context.getApplicationInfo().nativeLibraryDir;
            libmono = libPath + "/libmono.so";
            System.load(libmono);
            libexecdll = libPath + "/libexecdll.so";
            System.load(libexecdll);
            Log.d("LTE", "System:" + Build.DEVICE + "," + Build.VERSION.RELEASE);
        } catch (UnsatisfiedLinkError e) {
            Log.e("LTE", "load lib" + libmono + libexecdll + Log.getStackTraceString(e));
            Log.e("LTE", "System:" + Build.DEVICE + "," + Build.VERSION.RELEASE);
            // If these loads also fail, the UnsatisfiedLinkError propagates and DecodeInit is not
            // reached.
            System.loadLibrary("mono");
            System.loadLibrary("execdll");
        }
        UnityTool.DecodeInit(context);
        return true;
    }
}
