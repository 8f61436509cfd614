/*
 * Drives Google Play's in-app billing service for one app. startSetup binds the service and checks
 * inapp support; launchPurchaseFlow, queryInventoryAsync and consumeAsync then call it through
 * mService, so they need setup to have connected first. A purchase's outcome arrives only when the
 * hosting activity forwards its onActivityResult to handleActivityResult. Only purchase JSON whose
 * signature verifies with the app's public key becomes a Purchase. Query and consume run the
 * blocking service calls on a new thread and post the listener back through a Handler built on the
 * calling thread, and dispose unbinds the service and clears the shared state.
 */
package com.quatenia.superlegend.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing (version 3) for one app. Setup binds Play's billing
 * service; the async calls work off the caller's thread and deliver to the caller's Looper. A
 * purchase counts only when its signature verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Play's own codes start at 0; the IABHELPER_ codes are negative so the helper's failures
	 * stand apart from them.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present in a getPurchases reply when more owned purchases follow in another page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	String mDebugTag = "IabHelper";
	boolean mDebugLog = false;
	/**
	 * Set by dispose and checked before setup carries on and before an async result is posted.
	 */
	boolean mDisposed = false;
	/**
	 * Name of the running async operation, or null; it only feeds a warning and never stops a
	 * second operation from starting.
	 */
	String mAsyncOperation = null;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	/**
	 * mRequestCode and mPurchaseListener together tie an incoming activity result to the purchase
	 * flow this helper started.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Play's billing service and checks that it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Pinned to Play's package, so the bind can resolve only to a service in that package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// With no matching service, the listener hears BILLING_UNAVAILABLE at once on this thread
		// and nothing is bound.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose is ignored, so the listener gets no setup
				// result from a disposed helper.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A RemoteException here reaches the listener as IABHELPER_REMOTE_EXCEPTION;
					// any non-zero answer is passed on unchanged.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		// Returns at once; the listener is called later from onServiceConnected.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/** Unbinds the billing service; the helper can't be used after this. */
	public void dispose() {
		logDebug("Disposing.");
		// Guarded so that disposing before setup bound anything, or disposing twice, makes no
		// unbind call.
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			logWarn("Starting " + operation + " while " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	/** Asks Play for the buy intent of sku and starts it; the result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			// Play answers with a bundle whose RESPONSE_CODE says whether it will sell sku;
			// extraData is sent along with the request.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts, because its result comes back later through
				// handleActivityResult and is matched by requestCode.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Reached only on failure: the operation ends here and the listener gets the failure with
		// a null purchase.
		flagEndAsync();
		logError(failure.toString());
		if (listener != null) listener.onIabPurchaseFinished(failure, null);
	}

	/** Takes Play's answer to a purchase flow; true when the result was that purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no flow pending, return false; clearing the
		// listener below makes a second result for the same code return false too.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// A missing RESPONSE_CODE reads as OK, so RESULT_CANCELED with no code gives
			// IABHELPER_USER_CANCELLED, while RESPONSE_CODE 1 is reported as 1.
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_USER_CANCELLED,
						"Purchase not completed.");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Gets the owned purchases off this thread and hands them to listener on this thread's Looper. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Built on the calling thread, which therefore needs a Looper; the listener later runs
		// there.
		final Handler handler = new Handler();
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				flagEndAsync();
				if (!mDisposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(result, inv);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fills inv page by page, feeding each reply's continuation token into the next call until the
	 * token is null or empty. For example, a first page of 2 purchases with a token and a second
	 * of 1 without adds 3. A purchase that fails verification is logged and skipped, not treated
	 * as an error; a non-OK page returns its code and leaves earlier pages' purchases in inv.
	 */
	IabResult queryPurchases(Inventory inv) {
		String continueToken = null;
		try {
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
						continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The two lists run in parallel: signature i belongs to purchase data i.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
						inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
					} else {
						logWarn("Purchase signature verification FAILED, not adding item.");
					}
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Consumes purchase off this thread and tells listener on this thread's Looper. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				flagEndAsync();
				if (!mDisposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Play consumes by purchase token, so a Purchase whose JSON had no purchaseToken fails with
	 * IABHELPER_MISSING_TOKEN without Play being called.
	 */
	IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/** True when signature is a SHA1withRSA signature of signedData by the app's key. */
	boolean verifyPurchase(String signedData, String signature) {
		// A null or empty data string or signature fails at once.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The public key is decoded from its base64 X.509 form on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The check runs over the UTF-8 bytes of the JSON string exactly as Play delivered it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logError("Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE counts as OK; a present value is read through
	 * Number, so an Integer and a Long both work.
	 */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Debug lines appear only after enableDebugLogging(true); warnings and errors are always
	 * written.
	 */
	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}

	void logWarn(String msg) {
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}
}
