/*
 * Holds only the PayCallback interface, which reports an integer payment result.
 */
package com.quatenia.superlegend;

public class MyPay {
	private static final String TAG = "MyPay";

	public interface PayCallback {
		public void onPayResult(int result);
	}

}
