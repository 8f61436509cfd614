package net.mellalor.qysg2d;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the tests do as Android and the Unity engine: launch the game, wait for its threads, read its log. */
public class Host {

	/** Launches UnityActivity, which becomes UnityPlayer.currentActivity. */
	public static ActivityController<UnityActivity> launch() {
		// setup() runs create, start, postCreate, resume and visible, so the activity is resumed
		// when this returns.
		return Robolectric.buildActivity(UnityActivity.class).setup();
	}

	/** Runs the main looper until condition holds; fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs whatever the game's threads posted to the main thread, so their results
			// are visible before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The sleep gives the game's own threads time between looper runs.
			Thread.sleep(20);
		}
	}

	/** How many log lines under tag contain text. */
	public static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}

	/** Whether the Unity stand-in was handed message for receiver's method. */
	public static boolean sent(String receiver, String method, String message) {
		// Relies on each message being logged under tag Unity as "UnitySendMessage
		// receiver.method(message)". An empty message shows as "()".
		return logged("Unity", "UnitySendMessage " + receiver + "." + method + "(" + message + ")") > 0;
	}
}
