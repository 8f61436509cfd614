/*
 * Checks what the attribution callback, built from an AppsFlyerLib, a link parameter and a weak
 * Context reference, does with each outcome. Success merges the result into the link parameters,
 * saves them as JSON under deeplinkAttribution in AppsFlyerLib's preferences, and passes them to
 * the static conversion listener. An error with a listener set saves the link and reports the
 * failure; an error without one saves and reports nothing.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppsFlyerLib$3, called as the attribution SDK calls it when a deep link's attribution returns. */
@RunWith(RobolectricTestRunner.class)
public class AttributionCallbackTest {
	/**
	 * Records everything the listener is given, with a failure stored under the key failure.
	 */
	private final Map<String, String> heard = new HashMap<String, String>();
	private final Context context = RuntimeEnvironment.getApplication();

	private final AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
		public void onAppOpenAttribution(Map<String, String> attribution) {
			heard.putAll(attribution);
		}

		public void onAttributionFailure(String error) {
			heard.put("failure", error);
		}
	};

	private t.d callback() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("link", "game://open");
		return new AppsFlyerLib$3(new AppsFlyerLib(), params, new WeakReference<Context>(context));
	}

	private String stored() {
		SharedPreferences preferences = context.getSharedPreferences(AppsFlyerLib.PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString("deeplinkAttribution", null);
	}

	@After
	public void tearDown() {
		// conversionListener is static, so it is cleared after each test to keep one test's
		// listener out of the next.
		AppsFlyerLib.conversionListener = null;
	}

	@Test
	public void successMergesStoresAndTellsTheListener() throws Exception {
		AppsFlyerLib.conversionListener = listener;
		Map<String, String> result = new HashMap<String, String>();
		result.put("campaign", "spring");
		callback().onSuccess(result);
		JSONObject json = new JSONObject(stored());
		assertEquals("game://open", json.getString("link"));
		assertEquals("spring", json.getString("campaign"));
		assertEquals("spring", heard.get("campaign"));
		assertEquals("game://open", heard.get("link"));
	}

	@Test
	public void errorWithAListenerStoresAndTellsTheFailure() throws Exception {
		AppsFlyerLib.conversionListener = listener;
		callback().onError("timeout");
		assertEquals("game://open", new JSONObject(stored()).getString("link"));
		assertEquals("timeout", heard.get("failure"));
	}

	@Test
	public void errorWithoutAListenerDoesNothing() {
		callback().onError("timeout");
		assertNull(stored());
		assertFalse(heard.containsKey("failure"));
	}
}
