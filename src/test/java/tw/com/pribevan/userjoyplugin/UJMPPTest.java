/*
 * Exercises the web plugin end to end. UJMPPlugin.StartWebView turns a JSON settings string into
 * an intent. The test builds UJMPPActivity from that intent, because Robolectric only records
 * started activities. The tests then check the buttons, how links are routed by scheme and host,
 * the page's "ujmpp" script object, and the flags sent to Unity as OnPluginStop when the activity
 * stops. Intents for outside pages are read from the application's started-activity queue.
 */
package tw.com.pribevan.userjoyplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import net.mellalor.qysg2d.Host;
import net.mellalor.qysg2d.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web plugin as the game uses it: UJMPPlugin from the Unity side, then UJMPPActivity. */
@RunWith(RobolectricTestRunner.class)
public class UJMPPTest {
	/**
	 * USING_LAYOUT is filled in through String.format. INTERNAL lists the sites kept inside the
	 * WebView, separated by ";".
	 */
	private static final String SETTINGS = "{\"URL_HOME\":\"https://game.example/home\","
			+ "\"URL_LOAD\":\"https://game.example/load\",\"HANDLER_ERROR\":\"https://game.example/error\","
			+ "\"HANDLER_PAYMENT\":\"https://game.example/paid\",\"EVENT_HANDLER\":\"Plugin\","
			+ "\"USING_LAYOUT\":\"%s\",\"INTERNAL\":\"https://game.example/;https://pay.example/\"}";

	private UnityActivity game;

	@Before
	public void setUp() {
		game = Host.launch().get();
	}

	/** Starts the plugin's activity the way StartWebView asks for it. */
	private ActivityController<UJMPPActivity> open(String usingLayout) {
		UJMPPlugin.instance().StartWebView(String.format(SETTINGS, usingLayout));
		// StartWebView only asks the game activity to start the plugin, so the activity is built
		// here from the recorded intent.
		return Robolectric.buildActivity(UJMPPActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	private static <T extends android.view.View> T view(UJMPPActivity activity, String name) {
		// Ids are looked up by name at run time; a layout without the view gives null.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private static boolean route(UJMPPActivity activity, String url) {
		WebView web = view(activity, "webview_content");
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private String opened() {
		Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
		// Each call takes the next recorded intent off the queue, so a null means nothing else was
		// opened.
		return intent == null ? null : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void startWebViewStartsThePluginWithItsSettings() {
		UJMPPlugin.instance().StartWebView(String.format(SETTINGS, "1"));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(UJMPPActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://game.example/home", intent.getStringExtra("param_url_home"));
		assertEquals("https://game.example/load", intent.getStringExtra("param_url_load"));
		assertEquals("https://game.example/error", intent.getStringExtra("param_handler_error"));
		assertEquals("https://game.example/paid", intent.getStringExtra("param_handler_payment"));
		assertEquals("Plugin", intent.getStringExtra("param_unity_event_handler"));
		// A USING_LAYOUT of "1" arrives as the boolean true.
		assertTrue(intent.getBooleanExtra("param_using_layout", false));
		assertArrayEquals(new String[] { "https://game.example/", "https://pay.example/" },
				intent.getStringArrayExtra("param_internal_site"));

		// Settings without the EVENT_HANDLER key start no activity at all.
		UJMPPlugin.instance().StartWebView(String.format(SETTINGS, "1").replace("\"EVENT_HANDLER\"", "\"HANDLER\""));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void layoutShowsThePageAndItsButtonsWork() {
		UJMPPActivity activity = open("1").get();
		WebView web = view(activity, "webview_content");
		// The page first loads URL_LOAD; the home button then loads URL_HOME.
		assertEquals("https://game.example/load", shadowOf(web).getLastLoadedUrl());
		((ImageButton) view(activity, "imageButton_home")).performClick();
		assertEquals("https://game.example/home", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("https://game.example/load");
		shadowOf(web).pushEntryToHistory("https://game.example/home");
		((ImageButton) view(activity, "imageButton_return")).performClick();
		// The return button goes back one entry in the WebView history, from home to load.
		assertEquals("https://game.example/load", web.getUrl());
		((ImageButton) view(activity, "imageButton_refresh")).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		((ImageButton) view(activity, "imageButton_facebook")).performClick();
		// The Facebook button opens a fixed fan page outside the app and leaves the plugin
		// running; only the back button finishes it.
		assertEquals(Intent.ACTION_VIEW + " http://www.facebook.com/SampleFanPage?fref=ts", opened());
		assertFalse(activity.isFinishing());
		((ImageButton) view(activity, "imageButton_back")).performClick();
		assertTrue(activity.isFinishing());

		UJMPPActivity bare = open("0").get();
		// With layout "0", the WebView is the only child of the content view and there are no
		// buttons.
		WebView only = (WebView) ((ViewGroup) bare.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://game.example/load", shadowOf(only).getLastLoadedUrl());
		assertNull(view(bare, "imageButton_back"));
	}

	@Test
	public void pageLinksAreRoutedByTheirKind() {
		ActivityController<UJMPPActivity> plugin = open("1");
		UJMPPActivity activity = plugin.get();
		WebView web = view(activity, "webview_content");
		assertTrue(route(activity, "alert://?title=Notice&content=Maintenance&btn=OK&onclick=https%3A%2F%2Fgame.example%2Fok"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Maintenance", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://game.example/ok", shadowOf(web).getLastLoadedUrl());

		route(activity, "browser://?url=https://news.example/today");
		assertEquals(Intent.ACTION_VIEW + " https://news.example/today", opened());
		// Hosts listed in INTERNAL load in the WebView and open nothing else; any other host goes
		// to an outside viewer.
		route(activity, "https://pay.example/checkout");
		assertEquals("https://pay.example/checkout", shadowOf(web).getLastLoadedUrl());
		assertNull(opened());
		route(activity, "https://other.example/");
		assertEquals(Intent.ACTION_VIEW + " https://other.example/", opened());
		// The payment handler leaves the plugin open. The error handler finishes it and shows its
		// query in a toast.
		route(activity, "https://game.example/paid?re=1");
		assertFalse(activity.isFinishing());
		route(activity, "https://game.example/error?code=5");
		assertTrue(activity.isFinishing());
		assertEquals("Catch Error: code=5", ShadowToast.getTextOfLatestToast());

		UJMPPActivity closing = open("1").get();
		route(closing, "close://");
		assertTrue(closing.isFinishing());
		// CLEAN_LOGIN_STATUS and PREPAID
		plugin.pause().stop();
		// With both flags set, the stop sends 3; the payment link alone gives 2 in the stop test
		// below.
		assertTrue(Host.sent("Plugin", "OnPluginStop", "3"));
	}

	@Test
	public void pageScriptInterface() {
		UJMPPActivity activity = open("1").get();
		WebView web = view(activity, "webview_content");
		// The page's script object is registered under the name "ujmpp".
		UJMPPActivity.JSInterface ujmpp = (UJMPPActivity.JSInterface) shadowOf(web).getJavascriptInterface("ujmpp");
		assertEquals("{\"version\":\"1.0\"}", ujmpp.info());
		ujmpp.toast("Saved", 0);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		ujmpp.alert("Notice", "Gift ready", "Open", "https://game.example/gift");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://game.example/gift", shadowOf(web).getLastLoadedUrl());
		ujmpp.close();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopSendsTheFlagsThenClearsThem() {
		ActivityController<UJMPPActivity> plugin = open("1");
		route(plugin.get(), "https://game.example/paid?re=1");
		plugin.pause().stop();
		// The stop sends the flags set so far, here 2 from the payment link.
		assertTrue(Host.sent("Plugin", "OnPluginStop", "2"));
		assertFalse(Host.sent("Plugin", "OnPluginStop", "0"));
		plugin.restart().resume().pause().stop();
		// The flags are cleared after being sent, so the next stop sends 0.
		assertTrue(Host.sent("Plugin", "OnPluginStop", "0"));
	}

	@Test
	public void unityMessagesAndMemoryFigures() {
		// A null message reaches Unity as an empty one.
		UJMPPlugin.instance().UnitySendMessage("Main", "OnWeb", null);
		assertTrue(Host.sent("Main", "OnWeb", ""));
		// Both memory reports are plain strings of whole numbers in a fixed format.
		assertTrue(UJMPPlugin.instance().MemoryInfo("").matches("total:\\d+, max:\\d+, free:\\d+"));
		assertTrue(UJMPPlugin.instance().ActivityMemoryInfo("")
				.matches("mem_class>> \\d+, info>> availMem:\\d+, threshold:\\d+, totalMem:\\d+"));
	}
}
