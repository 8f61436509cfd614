/*
 * Singleton that links a Unity game, a game payment server and the in-app billing helper. PayGG
 * asks the server to create an order, packs the server URL, order number, server id, role id,
 * price, gold amount and extra data into a "--"-joined developer payload, and launches the
 * purchase through Pay. When a purchase completes, or an owned purchase turns up in an inventory
 * query, UpdateOrder reports it to the server on a new thread, and ConsumeItem consumes it once
 * the server answers SUCCESS or ErrorRepeat. Init must run first, since it creates iabHelper and
 * stores the context the inventory listener reads; OnDestroy releases the receiver and the helper.
 */
package com.quatenia.superlegend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.quatenia.superlegend.util.IabBroadcastReceiver;
import com.quatenia.superlegend.util.IabHelper;
import com.quatenia.superlegend.util.IabResult;
import com.quatenia.superlegend.util.Inventory;
import com.quatenia.superlegend.util.Purchase;
import com.quatenia.superlegend.util.gp.HttpUtil;
import com.quatenia.superlegend.util.gp.JsonUtil;
import com.quatenia.superlegend.util.gp.UiUtil;
import com.quatenia.superlegend.util.gp.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MyGoogleIAP implements IabBroadcastReceiver.IabBroadcastListener {

	// Debug tag, for logging
	static final String TAG = "GoogleIAP";

	/**
	 * Shared instance handed out by getInstance, created on the first call and never reset in this
	 * class.
	 */
	private static MyGoogleIAP single = null;

	// The helper object
	public IabHelper iabHelper;

	// Provides purchase notification while this app is running
	private IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * Set by PayGG and used by ConsumeItem for its toast; it stays null until PayGG has run.
	 */
	Activity act;
	/**
	 * Set by Init; the inventory listener reads SharedPreferences through it.
	 */
	Context context;

	private MyGoogleIAP() {
	}

	public static MyGoogleIAP getInstance() {
		if (single == null) {
			single = new MyGoogleIAP();
		}
		return single;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On the first successful query for this app data, while the "clear" flag in the "Clear"
		// preferences is false, it consumes every owned purchase and sets the flag. Then, on every
		// query, it starts one thread per owned sku that reports the purchase to the game server
		// through UpdateOrder.
		public void onQueryInventoryFinished(IabResult result,
				final Inventory inv) {

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;

			}

			// editor.clear() wipes any other keys before the flag is written, so after a
			// successful commit this branch is skipped on later queries.
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("Clear", Activity.MODE_PRIVATE);
			boolean isClear = mySharedPreferences.getBoolean("clear", false);
			Log.i(TAG, "isClear    ============  " + isClear);
			if (mySharedPreferences.getBoolean("clear", false) == false) {
				for (int i = 0; i < inv.getAllOwnedSkus().size(); i++) {
					
					// Consumption is asynchronous, and its listener only logs the outcome.
					ConsumeItem(inv.getPurchase(inv.getAllOwnedSkus().get(i)));
				}
				
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.clear();
				editor.putBoolean("clear", true);
				editor.commit();
				Log.i(TAG, "clear   clear");
			}

			Log.i(TAG, inv.getAllOwnedSkus().size() + "");

			for (int i = 0; i < inv.getAllOwnedSkus().size(); i++) {

				final String[] orderInfo ;
				Util.Log(TAG, inv.getPurchase(inv.getAllOwnedSkus().get(i))
						.toString());
				final Purchase pur = inv.getPurchase(inv.getAllOwnedSkus().get(
						i));
				
				// Splits the payload built by PayGG into 0 server URL, 1 order number, 2 server
				// id, 3 role id, 4 price and 5 gold amount, so the thread needs at least six
				// parts. For example "u--N1--s1--r1--0.99--100--" gives six parts, because split
				// drops the trailing empty string.
				orderInfo = pur.getDeveloperPayload().split("--");

				new Thread() {
					@SuppressLint("NewApi")
					public void run() {
						// Looper.loop at the end blocks, so this thread keeps running after
						// UpdateOrder returns; UpdateOrder starts its own thread for the network
						// calls.
						Looper.prepare();
						// The role id fills both userid and roleId, and status "100" is sent,
						// matching the call Pay makes.
						UpdateOrder(orderInfo[0], orderInfo[1], "100", pur.getOrderId(), URLEncoder
								.encode(pur.getOriginalJson()),
								 URLEncoder.encode(pur.getSignature()), orderInfo[2], orderInfo[3],
								orderInfo[4], orderInfo[5], orderInfo[3], pur);
						super.run();
						Looper.loop();
					}
				}.start();
			}

			Log.i(TAG, "Query inventory was successful.");
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// It only logs the outcome, and nothing is retried when consumption fails.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				Log.e(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Called by the receiver that Init registers; it reruns the same inventory query, which
	 * reports each owned purchase to the server again.
	 */
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");

		// Query the inventory
		iabHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * Stores the context, creates the helper with the given key and starts asynchronous setup. The
	 * receiver and the first inventory query happen only if setup succeeds and the helper has not
	 * been disposed in the meantime.
	 */
	public void Init(final Context ctx, String key) {

		context = ctx;
		// Create the helper object
		iabHelper = new IabHelper(ctx, key);

		// enable debug logging
		iabHelper.enableDebugLogging(true);

		Util.Log(TAG, "Starting setup." + ctx + "   " + key);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.i(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Setup failed.
					Log.i(TAG, "Setup result" + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null)
					return;

				// Dynamically register for broadcast messages about updated
				// purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(MyGoogleIAP.this);
				IntentFilter broadcastFilter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				// The receiver is registered on ctx, so OnDestroy must be given the same context
				// to unregister it.
				ctx.registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				Log.i(TAG, "Setup successful. Querying inventory.");
				iabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	/**
	 * Unregisters the receiver before nulling the helper; the listeners check iabHelper for null
	 * to notice disposal.
	 */
	public void OnDestroy(Context ctx) {

		if (mBroadcastReceiver != null)
			ctx.unregisterReceiver(mBroadcastReceiver);

		Log.d(TAG, "Destroying helper.");
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}

	}

	/**
	 * Runs the CreateOrder HTTP request on the calling thread. It launches the purchase only when
	 * the reply has no "error", is at least 8 characters long and carries Code "0"; otherwise it
	 * shows a toast.
	 */
	public void PayGG(final Activity act, Map<String, String> strData,
			int requestCode, String extraData, String GameUrl,
			String receiver, String callback) throws JSONException {
		this.act = act;

		final String itemID = strData.get("TPItemNO");
		String price = strData.get("price");
		String serverid = strData.get("serverid");
		String roleid = strData.get("roleid");
		String goldNum = strData.get("goldNum");

		Util.Log(
				TAG,
				"itemID:" + itemID + "      price:" + price + "     serverid"
						+ serverid + "   roleid" + roleid + "   goldNum"
						+ goldNum);

		// A null extraData becomes empty so the payload does not end in the text "null".
		if (extraData == null) {
			extraData = "";
		}

		// roleid is passed as both player and roleId.
		String orderIDFromUj = CreateOrder(GameUrl, itemID, roleid, price,
				serverid, roleid, goldNum, extraData);

		Util.Log(TAG, "orderIDFromUj:" + orderIDFromUj);

		// For example, a reply of "error:timeout" or a 5-character reply is rejected here before
		// any JSON parsing.
		if (orderIDFromUj != null && orderIDFromUj.indexOf("error") == -1
				&& orderIDFromUj.length() >= 8) {
			String code = JsonUtil.GetKey(orderIDFromUj, "Code");
			String message = JsonUtil.GetKey(orderIDFromUj, "Message");
			Util.Log(TAG, code);

			if (code.equals("0")) {
				String orderID = JsonUtil.GetKey2(orderIDFromUj,
						"FunctionByRef", "NO");
				Util.Log(TAG, "UJ订单建立成功    code:" + code + "   message:"
						+ message + "   orderID:" + orderID);

				Util.Log(TAG, "开始google支付  itemID：" + itemID);
				// For example GameUrl "u", order "N1", server "s1", role "r1", price "0.99", gold
				// "100" and extra "" give "u--N1--s1--r1--0.99--100--". The listeners split it
				// back on "--", so no field may contain "--".
				String developerInfo = GameUrl + "--" + orderID + "--"
						+ serverid + "--" + roleid + "--" + price + "--"
						+ goldNum + "--" + extraData;
				this.Pay(act, itemID, requestCode, developerInfo, GameUrl,
						receiver, callback);
			} else {
				UiUtil.showToast(act, "订单创建失败：" + code);
			}

		} else {
			Log.e(TAG, "orderIDFromUj error:" + orderIDFromUj);
			UiUtil.showToast(act, "未获取到订单，支付失败");
		}
	}

	public void Pay(final Activity act, String sku, int requestCode,
			String developerInfo, final String GameUrl,
			final String receiver, final String callback) {

		if (iabHelper != null)
			iabHelper.flagEndAsync();

		// Sends the result to the Unity object receiver's method callback. It sends "-1" if the
		// helper was disposed or the payload check fails, the billing response code on failure,
		// and "0,<price>" on success, before UpdateOrder reports the order.
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result,
					final Purchase info) {

				Log.d(TAG, "Purchase finished: " + result + ", purchase: "
						+ info);

				// if we were disposed of in the meantime, quit.
				if (iabHelper == null) {
					UnityPlayer.UnitySendMessage(receiver, callback , "-1");

					return;
				}


				if (result.isFailure()) {
					Log.e(TAG, "Error purchasing: " + result);
					UnityPlayer.UnitySendMessage(receiver, callback , String.valueOf(result.getResponse()));
					return;
				}
				if (!verifyDeveloperPayload(info)) {
					Log.e(TAG,
							"Error purchasing. Authenticity verification failed.");
					UnityPlayer.UnitySendMessage(receiver, callback , "-1");
					return;
				}
				Util.Log(TAG, "Purchase successful.");

				String order_id = info.getOrderId();
				String TPVerifyJson = URLEncoder.encode(info.getOriginalJson());
				String TPSignature = URLEncoder.encode(info.getSignature());

				Util.Log(TAG, "order_id:" + order_id + "      TPVerifyJson:"
						+ TPVerifyJson + "     TPSignature" + TPSignature);
				Util.Log(TAG, "getDeveloperPayload   "
						+ info.getDeveloperPayload());
				String[] orderInfo = info.getDeveloperPayload().split("--");
				// Unity hears of success before the server confirms the order, and consumption
				// waits for UpdateOrder.
				UnityPlayer.UnitySendMessage(receiver, callback,"0," + orderInfo[4]);
				UpdateOrder(orderInfo[0], orderInfo[1], "100", order_id,
						TPVerifyJson, TPSignature, orderInfo[2], orderInfo[3],
						orderInfo[4], orderInfo[5], orderInfo[3], info);
			}
		};

		iabHelper.launchPurchaseFlow(act, sku, requestCode,
				mPurchaseFinishedListener, developerInfo);
	}

	/** Accepts every purchase; the developer payload is not checked. */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	/**
	 * Joins the values into the form body as given, without encoding; the param map is only read
	 * back for sn and version, and ext goes only into the body. If Url contains "|", only the part
	 * before the first "|" is used, e.g. "host/pay|42" posts to "host/pay".
	 */
	public String CreateOrder(String Url, String productId, String player,
			String price, String serverId, String roleId, String goldNum,
			String ext) {

		// volume carries the gold amount, e.g. goldNum "100" gives
		// {"item_type":"0","item_id":"1","volume":"100"}.
		String ItemData = "{" + "\"item_type\":\"0\"," + "\"item_id\":\"1\","
				+ "\"volume\":\"" + goldNum + "\"" + "}";

		Map<String, String> param = new HashMap<String, String>();
		param.put("sn", "Create");
		param.put("TPItemNO", productId);
		param.put("player", player);
		param.put("price", price);
		param.put("serverID", serverId);
		param.put("role", roleId);
		param.put("ItemData", ItemData);
		param.put("platform", "0");
		param.put("version", "824");

		final String body = "sn=" + param.get("sn") + "&TPItemNO=" + productId
				+ "&player=" + player + "&price=" + price + "&serverID="
				+ serverId + "&role=" + roleId + "&ItemData=" + ItemData
				+ "&platform=0&version=" + param.get("version") + "&ext="
				+ ext;

		Util.Log(TAG, "URL:" + body);
		Util.Log(TAG, Url);
		String re = "";
		if (Url.indexOf("|") != -1) {
			re = HttpUtil.post2(Url.split("\\|")[0], body, "utf-8");
		} else {
			re = HttpUtil.post2(Url, body, "utf-8");
		}

		return re;

	}

	/**
	 * Posts the Update request from a new thread, so it returns at once. A URL with "|" sends the
	 * part after it as tdAppid and posts to the part before it. On an empty reply it retries up to
	 * five times, ten seconds apart. Any other reply leaves the purchase unconsumed, so a later
	 * inventory query reports it again.
	 */
	public void UpdateOrder(final String GamePayUrl, final String NO,
			final String StatusID, final String TPOrderNO,
			final String TPVerifyJson, final String TPSignature,
			final String serverid, final String userid, final String price,
			final String goldNum, final String roleId, final Purchase purchase) {
		Util.Log(TAG, "UpdateOrder:  GamePayUrl：" + GamePayUrl + "   NO:" + NO
				+ "   StatusID:" + StatusID + "   TPOrderNO：" + TPOrderNO
				+ "   serverid：" + serverid + "   userid：" + userid
				+ "   price：" + price + "   goldNum：" + goldNum + "   roleId:"
				+ roleId);
		new Thread() {

			@SuppressLint("NewApi")
			public void run() {

				Looper.prepare();
				Map<String, String> p = new HashMap<String, String>();
				p.put("NO", NO);
				p.put("sn", "Update");
				p.put("StatusID", StatusID);
				p.put("TPOrderNO", TPOrderNO);
				p.put("TPVerifyJson", TPVerifyJson);
				p.put("TPSignature", TPSignature);
				p.put("server_id", serverid);
				p.put("user_id", userid);
				p.put("role_id", roleId);
				p.put("price", price);
				p.put("amount", goldNum);
				p.put("platform", "0");

				if (GamePayUrl.indexOf("|") != -1) {
					String[] urlInfo = GamePayUrl.split("\\|");
					Util.Log(TAG, urlInfo[0] + "    " + urlInfo[1]);
					p.put("tdAppid", urlInfo[1]);

					String result = HttpUtil.post(urlInfo[0], p, "utf-8");
					Util.Log(TAG, "result:" + result);

					// ErrorRepeat counts as success, so a purchase the server already holds, such
					// as one reported again by an inventory query, still gets consumed.
					if (result.equals("SUCCESS")
							|| result.equals("ErrorRepeat")) {
						ConsumeItem(purchase);

					} else if (result.isEmpty()) {
						// Retry up to five times, ten seconds apart
						for (int i = 0; i < 5; i++) {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							result = HttpUtil.post(urlInfo[0], p, "utf-8");
							Util.Log(TAG, "result2:" + result);
							if (result.equals("SUCCESS")
									|| result.equals("ErrorRepeat")) {
								ConsumeItem(purchase);
								break;
							}
						}
					}
				} else {
					String result = HttpUtil.post(GamePayUrl, p, "utf-8");
					Log.i(TAG, "result:" + result);

					if (result.equals("SUCCESS")
							|| result.equals("ErrorRepeat")) {
						ConsumeItem(purchase);

					} else if (result.isEmpty()) {
						// Retry up to five times, ten seconds apart
						for (int i = 0; i < 5; i++) {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							result = HttpUtil.post(GamePayUrl, p, "utf-8");
							Log.i(TAG, "result2:" + result);
							if (result.equals("SUCCESS")
									|| result.equals("ErrorRepeat")) {
								ConsumeItem(purchase);
								break;
							}
						}
					}
				}

				super.run();

				// This blocks after the requests, so the thread does not end on its own.
				Looper.loop();
			}
		}.start();

	}

	/**
	 * Shows a toast through act, which PayGG sets, then starts an asynchronous consume whose
	 * outcome reaches mConsumeFinishedListener.
	 */
	public void ConsumeItem(final Purchase purchase) {
		Log.i(TAG, "~~~~~~ConsumeItem");
		UiUtil.showToast(act, "儲值成功，鑽石稍後到賬");
		if (iabHelper != null)
			iabHelper.flagEndAsync();

		iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

}
