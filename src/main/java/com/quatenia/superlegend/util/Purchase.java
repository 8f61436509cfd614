/*
 * Parses Play's purchase JSON once in the constructor and keeps that raw JSON and its signature
 * next to the fields that IabHelper and callers read.
 */
package com.quatenia.superlegend.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, as Google Play describes it in its purchase JSON, with that JSON's signature. */
public class Purchase {
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	/**
	 * Kept verbatim, because signature checks run over this exact string.
	 */
	String mOriginalJson;
	String mSignature;

	/**
	 * A missing field becomes an empty string through optString; only malformed JSON throws.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
