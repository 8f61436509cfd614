package net.mellalor.qysg2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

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
		assertEquals(1, Host.logged("YY", "11"));
	}
}
