package com.quatenia.superlegend.util.gp;

import android.app.Activity;
import android.widget.Toast;

public class UiUtil {

	/** Shows the toast on the activity's UI thread; without an activity, shows none. */
	public static void showToast(final Activity act, final String msg) {
		if (act == null) {
			return;
		}
		// Callable from any thread; the toast may appear after this returns.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
