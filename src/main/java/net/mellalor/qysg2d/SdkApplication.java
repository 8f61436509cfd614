/*
 * Application subclass that runs ProxyApplication's game setup with this application before the
 * normal onCreate, then records a first-launch flag.
 */
package net.mellalor.qysg2d;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dorrorix.ProxyApplication;

public class SdkApplication extends Application {
	@Override
	public void onCreate() {

		ProxyApplication ProxyAPP = new ProxyApplication();
		ProxyAPP.initGame(this);
		Log.i("SDK", "SDK Application is Creat!");

		String retvalfirst = SharedPre.getSharedPreferences(this, "first",
				"activation");
		// Writes "true" only when nothing is stored yet, so later launches keep the existing
		// value.
		if (retvalfirst == null || retvalfirst.isEmpty()) {
			SharedPre.setSharedPreferences(this, "first", "true", "activation");
		}

		super.onCreate();
	}

	@Override
	protected void attachBaseContext(Context base) {

		super.attachBaseContext(base);
	}
}
