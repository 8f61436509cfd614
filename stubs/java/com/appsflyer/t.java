// Stand-in for the attribution SDK (an ad and attribution service): the type whose callback
// AppsFlyerLib$3 implements, with only what it uses.
package com.appsflyer;

import java.util.Map;

public class t {
    public interface d {
        void onSuccess(Map<String, String> result);

        void onError(String error);
    }
}
