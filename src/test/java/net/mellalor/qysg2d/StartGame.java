package net.mellalor.qysg2d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android and the Unity engine do: SdkApplication, then UnityActivity, then
 * the calls the game's scripts make at launch; then it pauses and stops. Prints the log, so each
 * message to Unity shows. Run it with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		ActivityController<UnityActivity> game = Host.launch();
		// The game's Google Play public key goes here; without Play on this host, setup fails first.
		SDK.SetGoogleKey("");
		SDK.Init("Main", "OnInit,OnLogin,OnLogout,OnRelogin,OnPay,OnExit,OnAdult");
		// Billing setup finishes on another thread. waitFor runs the main looper until its log
		// line shows.
		Host.waitFor("billing setup", () -> Host.logged("GoogleIAP", "Setup finished.") > 0);
		game.pause().stop();
		Host.waitFor("the stop", () -> Host.sent("Main", "OnStop", ""));
		// Prints every tag, not only Unity, so the engine, billing and bridge lines show in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
	}
}
