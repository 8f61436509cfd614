// Stand-in for the attribution SDK (an ad and attribution service): the listener the app sets to
// hear of attribution, with only the callbacks AppsFlyerLib and AppsFlyerLib$3 use.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
