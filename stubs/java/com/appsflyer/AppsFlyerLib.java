// Stand-in for the attribution SDK (an ad and attribution service): only the members that
// AppsFlyerLib$3 uses. It has no anonymous classes, whose names would clash with AppsFlyerLib$3.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    static final String PREFERENCES = "AppsFlyerLib";

    public static AppsFlyerConversionListener conversionListener;

    /** Hands the attribution to the listener, when there is one. */
    static void access$3200(Map<String, String> attribution) {
        if (conversionListener != null) {
            conversionListener.onAppOpenAttribution(attribution);
        }
    }

    /** Stores value under key in the SDK's preferences. */
    static void access$4500(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
