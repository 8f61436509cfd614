/*
 * Drives each bridge call on SDK the way the game's scripts make it, with UnityActivity launched
 * first so the calls have an activity to work on. Each test then checks what the call left behind.
 * Pay checks read the GamePayWebDialog and its WebView. Copy checks read the clipboard and the
 * toast. File checks read external storage, and log checks read lines under the SDK tag.
 */
package net.mellalor.qysg2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bridge's calls as the game makes them, with UnityActivity launched. */
@RunWith(RobolectricTestRunner.class)
public class SDKTest {

	private UnityActivity game;

	@Before
	public void setUp() {
		game = Host.launch().get();
	}

	/**
	 * The dialog's content view holds the pay WebView as its first child, and each pay test
	 * reaches the page through it.
	 */
	private static WebView payPage(Dialog dialog) {
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void payDGDOpensThePayPageAndHearsItsResult() throws Exception {
		// The last two arguments are joined with an underscore, so 42 and 7 reach the page as
		// extraInfo "42_7".
		SDK.PayDGD("https://game.example/notify", "gem100", "42", "7");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GamePayWebDialog && dialog.isShowing());
		Uri page = Uri.parse(shadowOf(payPage(dialog)).getLastLoadedUrl());
		// The page address is fixed; only the query changes from call to call, and both redirect
		// parameters are sent empty.
		assertEquals("https://cash.funapp.com.tw/game-payweb/payment/payRequestWeb", page.buildUpon().clearQuery().toString());
		assertEquals("gem100", page.getQueryParameter("contentID"));
		assertEquals("42_7", page.getQueryParameter("extraInfo"));
		assertEquals("https://game.example/notify", page.getQueryParameter("notifyUrl"));
		assertEquals("", page.getQueryParameter("successRedirectUrl"));
		assertEquals("", page.getQueryParameter("backUrl"));

		WebView web = payPage(dialog);
		// A URL that carries orderNo, amount and gamecoin ends the payment: the dialog closes and
		// onSuccess is logged exactly once.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://cash.funapp.com.tw/done?orderNo=A1&amount=30&gamecoin=300");
		assertFalse(dialog.isShowing());
		assertEquals(1, Host.logged("SDK", "onSuccess"));
	}

	@Test
	public void payPageFailuresReachOnFail() {
		final String[] heard = new String[3];
		GamePayWebDialog.OnCompleteListener listener = new GamePayWebDialog.OnCompleteListener() {
			public void onSuccess(String orderNo, String amount, int gamecoin) {
				heard[0] = orderNo + "/" + amount + "/" + gamecoin;
			}

			public void onFail(String errorString) {
				heard[1] = errorString;
			}
		};
		GamePayWebDialog dialog = new GamePayWebDialog(game, "pay.example", "web", new android.os.Bundle(), -1, listener);
		dialog.show();
		WebView web = payPage(dialog);
		// A page on the pay host that carries no result is left to the WebView (false), and the
		// dialog stays open.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/step2?card=1"));
		assertTrue(dialog.isShowing());
		// An error query parameter ends the flow: its value alone reaches onFail and the dialog
		// closes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/end?error=declined");
		assertEquals("declined", heard[1]);
		assertFalse(dialog.isShowing());

		dialog.show();
		// A load error also closes the dialog; onFail receives the description, not the code -2.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://pay.example/web");
		assertEquals("net::ERR_NAME_NOT_RESOLVED", heard[1]);
		assertFalse(dialog.isShowing());
		// Neither failure path may call onSuccess.
		assertEquals(null, heard[0]);
	}

	@Test
	public void copyTextCopiesTheTrimmedText() {
		// The leading spaces and the trailing newline are trimmed before the text reaches the
		// clipboard.
		SDK.CopyText("  code-1234 \n");
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("複製完成！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void decryptGivesBackWhatEncryptGave() {
		SDK sdk = new SDK();
		// With the same key, Decrypt returns exactly what Encrypt took, non-ASCII text included;
		// empty text stays empty both ways.
		String secret = sdk.Encrypt("存檔 save=42", 1234);
		assertFalse(secret.equals("存檔 save=42"));
		assertEquals("存檔 save=42", sdk.Decrypt(secret, 1234));
		assertEquals("", sdk.Encrypt("", 1234));
		assertEquals("", sdk.Decrypt("", 1234));
	}

	@Test
	public void savedFilesReadBackFromSavePath() throws Exception {
		// A device has one external storage folder; Robolectric has two.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The save path starts with the device ID, so the test fixes that ID.
		shadowOf(phone).setDeviceId("358240051111110");

		byte[] data = { 1, 2, 3, 0, -1 };
		SDK.SaveFile(data, "save.dat");
		assertArrayEquals(data, SDK.ReadFile("save.dat"));
		String path = SDK.SavePath("save.dat");
		// The file sits in the public external folder, named by the device ID followed by the
		// given name: "358240051111110save.dat".
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(""), "358240051111110save.dat").getPath(), path);
		assertTrue(new File(path).isFile());
		try {
			// A missing file throws FileNotFoundException, and its message is the same path
			// SavePath gives.
			SDK.ReadFile("never.dat");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals(SDK.SavePath("never.dat"), e.getMessage());
		}
	}

	@Test
	public void callsThatOnlyLogAnswerAsDocumented() {
		// Login, Logout and ShowExitView return false, PayThird returns true, and ChannelID is 0.
		assertFalse(SDK.Login());
		assertFalse(SDK.Logout());
		assertFalse(SDK.ShowExitView());
		assertTrue(SDK.PayThird("https://game.example/notify", "gem100", 42, "u1", "note"));
		assertEquals(0, SDK.ChannelID());
	}
}
