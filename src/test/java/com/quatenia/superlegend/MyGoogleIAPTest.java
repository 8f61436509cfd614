package com.quatenia.superlegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.quatenia.superlegend.server.PayServer;
import com.quatenia.superlegend.util.gp.HttpUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import net.mellalor.qysg2d.Host;
import net.mellalor.qysg2d.SDK;
import net.mellalor.qysg2d.UnityActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Google Play purchases through SDK and MyGoogleIAP, with Play's and the pay server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MyGoogleIAPTest {
	/**
	 * The action whose registered receiver the tests look for after setup and after teardown.
	 */
	private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
	/**
	 * Generated on the first setUp and reused by later tests; otherKeys signs purchases that must
	 * fail verification.
	 */
	private static KeyPair keys;
	private static KeyPair otherKeys;

	private PayServer server;
	private String payUrl;
	private ActivityController<UnityActivity> game;
	private PlayBillingStandIn play;

	@Before
	public void setUp() throws Exception {
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		server = new PayServer();
		payUrl = server.start();
		game = Host.launch();
		play = new PlayBillingStandIn(game.get(), keys.getPrivate());
		SDK.SetGoogleKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Puts Play's stand-in where IabHelper binds it. */
	private void installPlay() {
		// The same action and package that startSetup queries, so its emptiness check passes and
		// bindService reaches play.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
	}

	/**
	 * inventories counts every successful inventory query logged so far, including those from
	 * earlier inits in the same test.
	 */
	private void init(int inventories) throws Exception {
		SDK.Init("Main", "OnInit,OnLogin,OnLogout,OnRelogin,OnPay");
		Host.waitFor("the inventory", () -> Host.logged("GoogleIAP", "Query inventory was successful.") == inventories);
	}

	private List<String> owned() throws Exception {
		return play.getPurchases(3, "net.mellalor.qysg2d", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	/**
	 * Returns the first Update request the pay server recorded for order number no, or null if
	 * none.
	 */
	private Map<String, String> update(String no) {
		synchronized (server.requests) {
			for (Map<String, String> request : server.requests) {
				if ("Update".equals(request.get("sn")) && no.equals(request.get("NO"))) {
					return request;
				}
			}
		}
		return null;
	}

	/** Pays through SDK.Pay and waits for the purchase screen it starts. */
	private ShadowActivity.IntentSenderRequest pay(String url, String sku) throws Exception {
		final ShadowActivity activity = shadowOf(game.get());
		// The earlier request is kept so that a screen left by a previous pay in the same test is
		// not taken for the new one.
		final ShadowActivity.IntentSenderRequest before = activity.getLastIntentSenderRequest();
		SDK.Pay(url, sku, "30", "42", "7", "100", "note");
		Host.waitFor("the purchase screen", () -> activity.getLastIntentSenderRequest() != before);
		return activity.getLastIntentSenderRequest();
	}

	@Test
	public void initSetsUpBillingWithPlayAndNothingWithout() throws Exception {
		// Without installPlay, setup reports billing unavailable, registers no purchases-updated
		// receiver and queries no inventory.
		SDK.Init("Main", "OnInit");
		Host.waitFor("the setup", () -> Host.logged("GoogleIAP", "Setup finished.") == 1);
		assertEquals(1, Host.logged("GoogleIAP", "Billing service unavailable"));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UPDATED)));
		assertEquals(0, Host.logged("GoogleIAP", "Querying inventory"));

		installPlay();
		init(1);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UPDATED)));
	}

	@Test
	public void payCreatesTheOrderBuysUpdatesAndConsumes() throws Exception {
		installPlay();
		init(1);
		assertEquals(1, pay(payUrl, "gem100").requestCode);
		assertEquals("Create", server.requests.get(0).get("sn"));
		Intent result = play.completePurchase("gem100");
		// The payload is the url, the order number, then Pay's fifth, fourth and third arguments
		// (7, 42, 30), then 100 and note, joined by "--".
		assertEquals(payUrl + "--NO00000001--7--42--30--100--note",
				new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload"));

		// Feeding Play's result back must send OnPay "0,30", consume the purchase, mark order
		// NO00000001 with status 100 and leave nothing owned.
		shadowOf(game.get()).callOnActivityResult(1, Activity.RESULT_OK, result);
		assertTrue(Host.sent("Main", "OnPay", "0,30"));
		Host.waitFor("the consumption", () -> Host.logged("GoogleIAP", "Consumption successful") == 1);
		assertEquals("100", update("NO00000001").get("StatusID"));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void payRightAfterInitOnTheGamesThreadReachesTheGame() throws Exception {
		installPlay();
		SDK.iap = null;
		SDK.receiver = "";
		// Init and Pay run back to back on a thread that is not the UI thread, as the game's own
		// thread would call them.
		Thread unity = new Thread(() -> {
			SDK.Init("Main", "OnInit,OnLogin,OnLogout,OnRelogin,OnPay");
			SDK.Pay(payUrl, "gem100", "30", "42", "7", "100", "note");
		});
		unity.start();
		unity.join();
		Thread.sleep(300); // the UI thread is busy for a moment before it runs what Init posted
		final ShadowActivity activity = shadowOf(game.get());
		Host.waitFor("the purchase screen", () -> activity.getLastIntentSenderRequest() != null);
		activity.callOnActivityResult(1, Activity.RESULT_OK, play.completePurchase("gem100"));
		assertTrue(Host.sent("Main", "OnPay", "0,30"));
	}

	@Test
	public void ownedPurchasesAreConsumedOnceAndOnTheServersWord() throws Exception {
		HttpUtil.post2(payUrl, "sn=Create&TPItemNO=gem1&price=30", "utf-8");
		HttpUtil.post2(payUrl, "sn=Create&TPItemNO=gem2&price=60", "utf-8");
		// Order 2 is already updated here, so the SDK's later update for it answers ErrorRepeat,
		// while order 1's answers SUCCESS.
		assertEquals("SUCCESS", HttpUtil.post2(payUrl, "sn=Update&NO=NO00000002", "utf-8"));
		play.addOwned("gem1", payUrl + "--NO00000001--7--42--30--100--x");
		play.addOwned("gem2", payUrl + "--NO00000002--7--42--60--200--x");
		installPlay();
		init(1);
		// Consumed by the first run, then again on SUCCESS and on ErrorRepeat.
		Host.waitFor("four consumptions", () -> Host.logged("GoogleIAP", "Consumption finished") == 4);
		assertEquals(4, Host.logged("GoogleIAP", "~~~~~~ConsumeItem"));
		assertEquals(1, Host.logged("GoogleIAP", "result:SUCCESS"));
		assertEquals(1, Host.logged("GoogleIAP", "result:ErrorRepeat"));
		assertTrue(owned().isEmpty());

		// The server never created this order number, so its update is refused with ErrorNO, no
		// consume follows and gem3 stays owned.
		play.addOwned("gem3", payUrl + "--NO99999999--7--42--60--200--x");
		// Two, because the first init's query already logged one success.
		init(2);
		Host.waitFor("the refused update", () -> Host.logged("GoogleIAP", "result:ErrorNO") == 1);
		assertEquals(4, Host.logged("GoogleIAP", "~~~~~~ConsumeItem"));
		assertEquals("[gem3]", owned().toString());
	}

	@Test
	public void purchasesBroadcastQueriesAgainAndDestroyDisposes() throws Exception {
		installPlay();
		init(1);
		game.get().sendBroadcast(new Intent(UPDATED));
		Host.waitFor("the second inventory", () -> Host.logged("GoogleIAP", "Query inventory was successful.") == 2);

		// Destroying the activity must drop the helper, unregister the receiver and unbind the
		// billing connection.
		game.pause().stop().destroy();
		assertNull(SDK.iap.iabHelper);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UPDATED)));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void payFailures() throws Exception {
		installPlay();
		init(1);
		SDK.Pay(payUrl, "gem100", "", "42", "7", "100", "note");
		Host.waitFor("the refusal", () -> "订单创建失败：1".equals(ShadowToast.getTextOfLatestToast()));
		// A server started and then stopped leaves a URL with nothing listening, so no order is
		// created and no purchase screen starts.
		PayServer stopped = new PayServer();
		String noServer = stopped.start();
		stopped.stop();
		SDK.Pay(noServer, "gem100", "30", "42", "7", "100", "note");
		Host.waitFor("the missing order", () -> "未获取到订单，支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(game.get()).getLastIntentSenderRequest());

		pay(payUrl, "gem100");
		shadowOf(game.get()).callOnActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertTrue(Host.sent("Main", "OnPay", "1"));

		pay(payUrl, "gem100");
		// Signed with the other key, so verification fails and the game hears -1003,
		// IABHELPER_VERIFICATION_FAILED.
		Intent forged = new PlayBillingStandIn(game.get(), otherKeys.getPrivate()).completePurchase("gem100");
		shadowOf(game.get()).callOnActivityResult(1, Activity.RESULT_OK, forged);
		assertTrue(Host.sent("Main", "OnPay", "-1003"));

		// The "|app77" suffix on the URL must reach the server as the update's tdAppid.
		pay(payUrl + "|app77", "gem200");
		shadowOf(game.get()).callOnActivityResult(1, Activity.RESULT_OK, play.completePurchase("gem200"));
		Host.waitFor("the consumption", () -> Host.logged("GoogleIAP", "Consumption successful") == 1);
		assertEquals("app77", update("NO00000003").get("tdAppid"));
		// Neither the cancelled purchase nor the one whose signature does not verify is updated.
		assertNull(update("NO00000001"));
		assertNull(update("NO00000002"));
	}
}
