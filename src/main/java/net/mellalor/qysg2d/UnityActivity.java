/*
 * Unity's player activity, extended to pass lifecycle events to SDK. onResume and onStop notify
 * Unity through SDK, while onDestroy and onActivityResult go to the billing helper in SDK.iap.
 * Those two read SDK.iap directly, so SDK.Init, which creates it through PrevInit, must have run
 * before the activity is destroyed or receives a result.
 */
package net.mellalor.qysg2d;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityActivity extends UnityPlayerActivity {
	private static final String TAG = "SDK";

	private boolean queried = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Custom UnityActivity onCreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "Custom UnityActivity onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Custom UnityActivity onResume");
		SDK.OnResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "Custom UnityActivity onWindowFocusChanged");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "Custom UnityActivity onStop");
		SDK.OnStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// 清理google支付
		SDK.iap.OnDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Custom UnityActivity onActivityResult");
		// When iabHelper is null, super.onActivityResult is not called either. When iabHelper is
		// set, super runs only for results the helper does not claim.
		if (SDK.iap.iabHelper != null) {
			if (!SDK.iap.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "Custom UnityActivity onNewIntent");

	}
}
