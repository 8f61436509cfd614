/*
 * Checks the start-up work the application class does under Robolectric and how UnityActivity's
 * lifecycle reaches the game. The lifecycle messages are sent only after SDK.Init has named a
 * receiver. Both tests read what happened from Robolectric's log through Host.
 */
package net.mellalor.qysg2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartLoadsTheEngineAndMarksTheFirstStart() {
		Application app = RuntimeEnvironment.getApplication();
		// The decoder starts only after both engine libraries have loaded.
		assertEquals(1, Host.logged("LTE", "DecodeInit"));
		// After the launch, a fresh install reads "true" for this preference.
		assertEquals("true", SharedPre.getSharedPreferences(app, "first", "activation"));

		SharedPre.setSharedPreferences(app, "first", "2026-01-01", "activation");
		// A second onCreate must keep the value already stored rather than reset it to "true".
		app.onCreate();
		assertEquals("2026-01-01", SharedPre.getSharedPreferences(app, "first", "activation"));
	}

	@Test
	public void lifecycleReachesTheGameOnlyAfterInit() throws Exception {
		// An empty receiver stands for a game that has not called SDK.Init yet, so the lifecycle
		// steps below send nothing.
		SDK.receiver = "";
		ActivityController<UnityActivity> game = Host.launch();
		game.pause().stop().restart().resume();
		assertFalse(Host.sent("", "OnSDKResume", ""));
		assertFalse(Host.sent("", "OnStop", ""));

		SDK.Init("Main", "OnInit");
		// Once Init has run, pause and resume send OnSDKResume but not OnStop; only the stop below
		// sends OnStop.
		game.pause().resume();
		assertTrue(Host.sent("Main", "OnSDKResume", ""));
		assertFalse(Host.sent("Main", "OnStop", ""));
		game.pause().stop();
		assertTrue(Host.sent("Main", "OnStop", ""));
	}
}
