/*
 * Checks that TestActivity's SaveFile writes ur.txt to external storage and that a click reads it
 * back. The read is seen only through the last line logged under the tag YY.
 */
package net.mellalor.qysg2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void savedFileIsReadBackOnClick() {
		// A device has one external storage folder; Robolectric has two.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.SaveFile("hello world".getBytes());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ur.txt").isFile());

		activity.findViewById(com.facebook.core.R.dimen.abc_alert_dialog_button_bar_height).performClick();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YY");
		// The expected "11" matches the 11 bytes of "hello world" saved above.
		assertEquals("11", logs.get(logs.size() - 1).msg);
	}
}
