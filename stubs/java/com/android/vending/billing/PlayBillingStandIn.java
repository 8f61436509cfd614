// Stand-in for Google Play's billing service: it answers unpaid. Billing is supported and nothing
// is owned; a buy intent opens no purchase screen, and its purchase completes only when a test
// calls completePurchase. Only a test's own call (completePurchase, addOwned) adds an owned
// purchase, signed with the key the test hands in. Consuming drops an owned purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final PrivateKey signingKey;
    /** token to {sku, purchase JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    /** sku to the developer payload of its buy intent */
    private final Map<String, String> pending = new HashMap<String, String>();
    private int orders = 0;

    public PlayBillingStandIn(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for any version and type, where Play answers an error code for a version it
        // does not support.
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", 7); // already owned
                return answer;
            }
        }
        pending.put(sku, developerPayload);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // 8: not owned
    }

    /** Play's result for the buy intent of sku, as the purchase screen would give it once paid. */
    public synchronized Intent completePurchase(String sku) throws Exception {
        String[] purchase = addOwned(sku, pending.remove(sku));
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[1])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
    }

    /** Makes sku owned, with the given developer payload. */
    public synchronized String[] addOwned(String sku, String developerPayload) throws Exception {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject().put("orderId", "GPA.STANDIN-" + (++orders))
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(json.toString().getBytes("UTF-8"));
        String[] purchase = { sku, json.toString(), Base64.encodeToString(signature.sign(), Base64.NO_WRAP) };
        owned.put(token, purchase);
        return purchase;
    }
}
