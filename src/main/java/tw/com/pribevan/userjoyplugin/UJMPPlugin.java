/*
 * Bridge that Unity game code calls to open UJMPPActivity and to read memory figures. The
 * constructor uses reflection to look up UnityPlayer, its currentActivity field and its static
 * UnitySendMessage method. getActivity and UnitySendMessage use these when they were found, and
 * fall back to the static _activity and to a toast when they were not. StartWebView turns a JSON
 * settings string into the intent extras that UJMPPActivity reads.
 */
package tw.com.pribevan.userjoyplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UJMPPlugin {
	protected static final String TAG = "UJMPP";
	
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	/**
	 * Fallback host activity that getActivity returns when the reflected field is missing or
	 * cannot be read.
	 */
	public static Activity _activity;
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterward.
	 */
	public static UJMPPlugin instance() {
		if (_instance == null) {
			_instance = new UJMPPlugin();
		}
		return _instance;
	}

	private static UJMPPlugin _instance = null;
	
	/**
	 * Lookups run in order (class, field, method), and the first failure leaves that member and
	 * every later one null; a missing class leaves all three null.
	 */
	public UJMPPlugin()
	{
		try {
			// get the UnityPlayer class
			_unityPlayerClass = Class.forName ("com.unity3d.player.UnityPlayer");
			
			// get the currentActivity field
			_unityPlayerActivityField = _unityPlayerClass.getField ("currentActivity");
			
			// get the UnitySendMessage method
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
		}
		catch (ClassNotFoundException e)
		{
			Log.i("Unity", "UJMPPlugin / could not find UnityPlayer class: " + e.getMessage());
		}
		catch (NoSuchFieldException e)
		{
			Log.i("Unity", "UJMPPlugin / could not find currentActivity field: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.i("Unity", "UJMPPlugin / unkown exception occurred locating getActivity(): " + e.getMessage());
		}
	}
	
	/**
	 * Returns the UnityPlayer field value whenever it can be read, even when that value is null;
	 * only a missing field or a read exception falls back to _activity.
	 */
	protected Activity getActivity()
	{
		Activity activity = null;
		if (_unityPlayerActivityField != null)
		{
			try
			{
				// try and get the currentActivity from the UnityPlayer
				activity = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
				
				if (activity == null)
					Log.e("Unity", "UJMPPlugin / Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
				
				return activity;
			}
			catch (Exception e)
			{
				Log.i("Unity", "UJMPPlugin / error getting currentActivity: " + e.getMessage());
			}
		}
		
		// fallback to the plugin version
		activity = _activity;
		return activity;
	}
	
	public void UnitySendMessage(String go, String m, String p)
	{
		// A null parameter is sent as an empty string.
		if (p == null)
			p = "";
		
		if (_unitySendMessageMethod != null)
		{
			try
			{
				// The method is static, so the invocation target is null.
				_unitySendMessageMethod.invoke(null, new String[] { go, m, p });
			}
			catch (IllegalArgumentException e)
			{
				Log.i("Unity", "UJMPPlugin / could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (IllegalAccessException e)
			{
				Log.i("Unity", "UJMPPlugin / could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (InvocationTargetException e)
			{
				Log.i("Unity", "UJMPPlugin / could not find UnitySendMessage method: " + e.getMessage());
			}
		}
		else
		{
			// Without Unity, the message is shown as a toast and logged instead.
			Toast.makeText(getActivity(), "UnitySendMessage:\n" + m +"\n" + p, Toast.LENGTH_LONG).show();
			Log.i("Unity", "UJMPPlugin / UnitySendMessage: " + go + ", " + m + ", " + p);
		}
	}
	
	/**
	 * getString throws JSONException when any of the seven keys is missing, and then no activity
	 * starts. A USING_LAYOUT value other than "0" turns the layout on, and INTERNAL is split on
	 * ';', so "a;b" gives the list [a, b].
	 */
	public void StartWebView(String _json_setting_string) {
		Log.d("Unity", "UnityBridgeActivity/StartWebView");
		try {
			JSONObject _setting = new JSONObject(_json_setting_string);

			Intent intent = new Intent(getActivity(), UJMPPActivity.class);
			intent.putExtra("param_url_home", _setting.getString("URL_HOME"));
			intent.putExtra("param_url_load", _setting.getString("URL_LOAD"));
			intent.putExtra("param_handler_error", _setting.getString("HANDLER_ERROR"));
			intent.putExtra("param_handler_payment", _setting.getString("HANDLER_PAYMENT"));
			intent.putExtra("param_unity_event_handler", _setting.getString("EVENT_HANDLER"));
			intent.putExtra("param_using_layout", !_setting.getString("USING_LAYOUT").equals("0"));
			intent.putExtra("param_internal_site", _setting.getString("INTERNAL").split(";"));
			getActivity().startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Reports JVM heap figures in bytes from Runtime; arg is not read.
	 */
	public String MemoryInfo(String arg) {
		Runtime rt = Runtime.getRuntime();  
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		long max = rt.maxMemory();
		String info = "total:" + total + ", max:" + max + ", free:" + free;
		Log.d("Unity", info);
		return info;
	}

	/**
	 * Reads system-wide memory figures from ActivityManager; mem_class is the per-app heap limit
	 * in megabytes.
	 */
	public String ActivityMemoryInfo(String arg) {
		String info_str = "";
		ActivityManager amgr = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		int mem_class= amgr.getMemoryClass();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		amgr.getMemoryInfo(info);
		info_str = "availMem:" + info.availMem + ", threshold:" + info.threshold +
				", totalMem:" + info.totalMem;
		return "mem_class>> " + mem_class + ", info>> " + info_str;
	}
}
