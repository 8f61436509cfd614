/*
 * Callback for an asynchronous lookup that feeds deep-link attribution. On success it merges the
 * returned pairs into the shared parameter map, then passes that map to a "deeplinkAttribution"
 * send and to AppsFlyerLib.access$3200. On error it sends the unmerged map and reports the
 * failure, but only when a conversion listener is registered.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    private AppsFlyerLib appsFlyerLib;
    private Map<String, String> params;
    private WeakReference<Context> contextRef;

    AppsFlyerLib$3(AppsFlyerLib lib, Map<String, String> map, WeakReference<Context> reference) {
        this.appsFlyerLib = lib;
        this.params = map;
        this.contextRef = reference;
    }

    @Override
    public final void onSuccess(Map<String, String> result) {
        // Returned keys overwrite entries already in params, e.g. {a=1} merged with {a=2,b=3}
        // gives {a=2,b=3}.
        Iterator<String> iterator = result.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            this.params.put(key, result.get(key));
        }

        this.sendDeeplinkAttribution(this.params);
        AppsFlyerLib.access$3200(this.params);
    }

    @Override
    public final void onError(String error) {
        if(AppsFlyerLib.conversionListener != null) {
            this.sendDeeplinkAttribution(this.params);
            AppsFlyerLib.conversionListener.onAttributionFailure(error);
        }
    }

    private void sendDeeplinkAttribution(Map<String, String> map) {
        // The context is held weakly, so nothing is sent once it has been collected.
        if(this.contextRef.get() != null) {
            AppsFlyerLib.access$4500(this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
