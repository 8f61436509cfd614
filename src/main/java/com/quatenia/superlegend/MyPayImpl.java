/*
 * Singleton that stores an activity and a public key through Init or SetActivity. Destroy clears
 * the shared instance, so the next getInstance call builds a fresh one with no activity, while
 * publicKey, being static, keeps its value.
 */
package com.quatenia.superlegend;

import android.app.Activity;

import java.util.Map;

public class MyPayImpl {
	private static final String TAG = "MyPayImpl";

	private Activity mActivity;

	private static MyPayImpl mInstance = null;

	private static String publicKey = null;

	public static MyPayImpl getInstance() {
		if (mInstance == null) {
			mInstance = new MyPayImpl();
		}

		return mInstance;
	}

	public void Init(Activity act, String key) {
		mActivity = act;
		publicKey = key;
	}

	public void Destroy() {

		mInstance = null;
	}


	public void SetActivity(Activity activity) {
		mActivity = activity;
	}


	public void PayGG(Map<String, String> strData, MyPay.PayCallback callback) {

	}

}
