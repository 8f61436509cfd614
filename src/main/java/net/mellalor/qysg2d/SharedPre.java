package net.mellalor.qysg2d;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPre {

	/** The string stored under key in the preferences file name, or "" when none. */
	public static String getSharedPreferences(Context context, String key, String name) {
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void setSharedPreferences(Context context, String key, String value, String name) {
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// commit writes synchronously, so the next read sees the value. Its success flag is
		// ignored.
		sp.edit().putString(key, value).commit();
	}
}
