/*
 * Full-screen WebView activity opened from a Unity game. onCreate reads its settings from the
 * launching intent, then InitalUI either inflates a layout found by name, with navigation buttons,
 * or fills the window with a bare WebView, and chooses the first page. A WebViewClient intercepts
 * every navigation: custom schemes (close, alert, browser) and the configured error and payment
 * prefixes become native actions, internal sites stay in the view and other URLs go to an external
 * viewer. Error and payment outcomes build up as bits in _on_stop_flag, which onStop reports to
 * the Unity object named in the intent and then clears. Page scripts can also call the native
 * methods of JSInterface, registered under the name "ujmpp".
 */
package tw.com.pribevan.userjoyplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class UJMPPActivity extends Activity {

	/**
	 * Points at this activity so the anonymous listeners and JSInterface can finish it or use it
	 * as the context for dialogs and toasts.
	 */
	private Activity self = null;
	private WebView webview = null;
	private ImageButton imgBtn_back = null;
	private ImageButton imgBtn_home = null;
	private ImageButton imgBtn_return = null;
	private ImageButton imgBtn_refresh = null;
	private ImageButton imgBtn_facebook = null;
	/**
	 * Set in onCreate and used with getIdentifier to find layout and view ids by name at runtime,
	 * because R is never referenced.
	 */
	private static String PackageName;
	private String last_browsing_page;
    
    /**
     * Prefixes of URLs that stay inside the WebView; a null array makes every URL internal (see
     * isInternalSite).
     */
    private String[] extra_internal_site;
	private String extra_url_home;
    private String extra_url_load;
    private boolean extra_using_layout;
    /**
     * extra_handler_error and extra_handler_payment are URL prefixes matched in
     * shouldOverrideUrlLoading; extra_event_handler names the Unity object that receives
     * OnPluginStop.
     */
    private String extra_handler_error;
    private String extra_handler_payment;
    private String extra_event_handler;
    
	private String def_blank_url_head = "browser://?url=";
	private String def_close_url_head = "close://";
	private String def_alert_url_head = "alert://?";

	private String def_alert_param_title = "title";
	private String def_alert_param_content = "content";
	private String def_alert_param_button = "btn";
	private String def_alert_param_onclick = "onclick";
	
	/**
	 * Bit values OR-ed into _on_stop_flag; for example, an error followed by a payment leaves 0x1
	 * | 0x2 = 3, which onStop sends as "3".
	 */
	private enum OnStopFlag {
		INIT_STATUS(0x0),
        CLEAN_LOGIN_STATUS(0x1),
        PREPAID(0x2),
        EMPTY_1(0x3),
        EMPTY_2(0x4),
        EMPTY_3(0x10),
		;
        public final int bit_flag;
		private OnStopFlag(int bit_flag) {
			this.bit_flag = bit_flag;
		}
	};
    /**
     * Accumulated OnStopFlag bits for the current visit; cleared in onCreate and after each report
     * in onStop.
     */
    private int _on_stop_flag;

    /**
     * Intent extra keys; UJMPPlugin.StartWebView writes the same strings as literals, so both
     * places must change together.
     */
    class ExtraConfig {
    	public static final String PARAM_URL_HOME = "param_url_home";
    	public static final String PARAM_URL_LOAD = "param_url_load";
    	public static final String PARAM_USING_LAYOUT = "param_using_layout";
    	public static final String PARAM_HANDLER_ERROR_PAGE = "param_handler_error";
    	public static final String PARAM_HANDLER_PAYMENT = "param_handler_payment";
    	public static final String PARAM_UNITY_EVENT_HANDLER = "param_unity_event_handler";
    	public static final String PARAM_INTERNAL_SITE = "param_internal_site";
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before InitalUI runs, because InitalUI needs it for getIdentifier.
        PackageName = getApplicationContext().getPackageName();
        self = this;
        last_browsing_page = null;
        _on_stop_flag = OnStopFlag.INIT_STATUS.bit_flag;
        extra_url_home = getIntent().getStringExtra(ExtraConfig.PARAM_URL_HOME);
        extra_url_load = getIntent().getStringExtra(ExtraConfig.PARAM_URL_LOAD);
        extra_handler_error = getIntent().getStringExtra(ExtraConfig.PARAM_HANDLER_ERROR_PAGE);
        extra_handler_payment = getIntent().getStringExtra(ExtraConfig.PARAM_HANDLER_PAYMENT);
        extra_event_handler = getIntent().getStringExtra(ExtraConfig.PARAM_UNITY_EVENT_HANDLER);
        // Missing extras come back as null, except the layout flag, which defaults to false.
        extra_using_layout = getIntent().getBooleanExtra(ExtraConfig.PARAM_USING_LAYOUT, false);
        extra_internal_site = getIntent().getStringArrayExtra(ExtraConfig.PARAM_INTERNAL_SITE);
        // Must come before setContentView in InitalUI, since requesting a window feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        InitalUI(savedInstanceState);
    }

    /**
     * Builds the view tree and configures the WebView; it runs from onCreate with the saved state
     * and again from onConfigurationChanged with null. In layout mode each resource is looked up
     * by name, and a missing id is only logged and that control skipped. If the layout itself is
     * missing, webview stays null and no page loads.
     */
    @SuppressWarnings("deprecation")
	private void InitalUI(Bundle savedInstanceState) {
        if(extra_using_layout) {
        	// use UJMPP layout define file.
        	Resources _res = getResources();
        	// R.layout.tw_com_pribevan_ujmpp_main_layout
        	int r_layout_id = _res.getIdentifier("tw_com_pribevan_ujmpp_main_layout", "layout", PackageName);
        	if(r_layout_id == 0) {
        		Log.e("Unity", "resource id not found (tw_com_pribevan_ujmpp_main_layout)");
        	}
        	else {
        		setContentView(r_layout_id);
        		// find webview from UJMPP layout file.
        		int temp_id = _res.getIdentifier("webview_content", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (webview_content)");
        		}
        		else {
        			webview = findViewById(temp_id);
        		}
        		// find imgBtn_back from UJMPP layout file.
        		temp_id = _res.getIdentifier("imageButton_back", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (imageButton_back)");
        		}
        		else {
        			imgBtn_back = findViewById(temp_id);
        			if(imgBtn_back != null) {
        				imgBtn_back.setOnClickListener(new android.view.View.OnClickListener() {
        					public void onClick(View v) {
        						// The back button closes the activity; going back in page history
        						// is the return button's job.
        						self.finish();
        					}        					
        				});
        			}
        		}
        		// find imgBtn_home from UJMPP layout file.
        		temp_id = _res.getIdentifier("imageButton_home", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (imageButton_home)");
        		}
        		else {
        			imgBtn_home = findViewById(temp_id);
        			if(imgBtn_home != null) {
        				imgBtn_home.setOnClickListener(new android.view.View.OnClickListener() {
        					public void onClick(View v) {
        						Log.d("Unity", "imageButton_home clicked.");
        						// Home loads the URL given as param_url_home.
        						webview.loadUrl(extra_url_home);
        					}        					
        				});
        			}
        		}
        		// find imgBtn_return from UJMPP layout file.
        		temp_id = _res.getIdentifier("imageButton_return", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (imageButton_return)");
        		}
        		else {
        			imgBtn_return = findViewById(temp_id);
        			if(imgBtn_return != null) {
        				imgBtn_return.setOnClickListener(new android.view.View.OnClickListener() {
        					public void onClick(View v) {
        						webview.goBack();
        					}        					
        				});
        			}
        		}
        		// find imgBtn_refresh from UJMPP layout file.
        		temp_id = _res.getIdentifier("imageButton_refresh", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (imageButton_refresh)");
        		}
        		else {
        			imgBtn_refresh = findViewById(temp_id);
        			if(imgBtn_refresh != null) {
        				imgBtn_refresh.setOnClickListener(new android.view.View.OnClickListener() {
        					public void onClick(View v) {
        						webview.reload();
        					}        					
        				});
        			}
        		}
        		// find imgBtn_facebook from UJMPP layout file.
        		temp_id = _res.getIdentifier("imageButton_facebook", "id", PackageName);
        		if(temp_id == 0) {
        			Log.e("Unity", "resource id not found (imageButton_facebook)");
        		}
        		else {
        			imgBtn_facebook = findViewById(temp_id);
        			if(imgBtn_facebook != null) {
        				imgBtn_facebook.setOnClickListener(new android.view.View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Opens a fixed page in an external app through ACTION_VIEW
								// instead of in this WebView.
								Intent browserIntent = new Intent (Intent.ACTION_VIEW , Uri.parse("http://www.facebook.com/SampleFanPage?fref=ts"));
								startActivity(browserIntent);

							}
						});
        			}
        		}	
        	}
        }
        else {
            // Reuses a WebView created by an earlier call instead of making a new one.
            if(webview == null) {
    			webview = new WebView(this);
    		}
    		setContentView(webview,
    				new ViewGroup.LayoutParams(
    						ViewGroup.LayoutParams.MATCH_PARENT,
    						ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if(webview != null) {
        	// Exposes JSInterface to page scripts as the object ujmpp.
        	webview.addJavascriptInterface(new JSInterface(), "ujmpp");
        	// Page order: saved WebView state, then the one-time param_url_load, then
        	// last_browsing_page, then param_url_home. Because extra_url_load is set to null after
        	// use, a later call from onConfigurationChanged with null state falls through to home.
        	if(savedInstanceState != null) {
        		webview.restoreState(savedInstanceState);
        	}
        	else if(extra_url_load != null) {
        		Log.d("Unity", "loadUrl/extra_url_load/" + extra_url_load);
        		webview.loadUrl(extra_url_load);
        		extra_url_load = null;  // clear, avoid re-change state.
        	}
        	else if(last_browsing_page != null) {
        		Log.d("Unity", "loadUrl/last_browsing_page/" + last_browsing_page);
        		webview.loadUrl(last_browsing_page);
        	}
        	else {
        		Log.d("Unity", "loadUrl/unknown-ext/" + extra_url_home);
        		webview.loadUrl(extra_url_home);
        	}
        	webview.getSettings().setJavaScriptEnabled(true);
        	webview.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i("Unity", "location: " + url);
					boolean _process_handle = false;
					
					if(!_process_handle && url.startsWith(def_close_url_head)) {
						_process_handle = true;
						self.finish();
					}
					
					if(!_process_handle && url.startsWith(def_alert_url_head)) {
						_process_handle = true;
						String _param_list_str = url.substring(def_alert_url_head.length());
						String[] _params = _param_list_str.split("&", 4);
						if(_params.length > 0) {
							// use a alert box.
							HashMap<String, String> param_map = new HashMap<String, String>();
							for(int i = 0; i < _params.length; ++i) {
								int _equal_sign_pos = _params[i].indexOf("=");
								// Pieces with no '=' or with an empty key (sign at index 0) are
								// skipped; split with limit 2 keeps any later '=' in the value.
								if(_equal_sign_pos > 0) {
									String[] _pair_str = _params[i].split("=", 2);
									if(_pair_str.length == 2) {
										try {
											String _key = _pair_str[0];
											String _value = URLDecoder.decode(_pair_str[1], "UTF-8");
											param_map.put(_key, _value);
										} catch (UnsupportedEncodingException e) {
											Log.e("Unity", e.toString());
										}
									}
								}
							}
							// Complete alert info, draw the alert to prompt user.
							String alert_title = param_map.containsKey(def_alert_param_title) ?
									param_map.get(def_alert_param_title) : "";
							String alert_content = param_map.containsKey(def_alert_param_content) ?
									param_map.get(def_alert_param_content) : "";
							String alert_button = param_map.containsKey(def_alert_param_button) ?
									param_map.get(def_alert_param_button) : "";
							// The onclick value is loaded into the WebView as a URL when the
							// button is pressed, or an empty string if it was not given.
							final String alert_callback = param_map.containsKey(def_alert_param_onclick) ?
									param_map.get(def_alert_param_onclick) : "";
							AlertDialog.Builder alert = new AlertDialog.Builder(self);
							alert.setTitle(alert_title);
							alert.setMessage(alert_content);
							alert.setNeutralButton(alert_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if(webview != null) {
										webview.loadUrl(alert_callback);
									}
								}
							});
							alert.show();
						}
					}
					
					if(!_process_handle && url.startsWith(def_blank_url_head)) {
						_process_handle = true;
						// The target is the raw text after url=, with no URL decoding; if
						// startActivity fails, for example because no app handles the URL, the
						// error is only logged.
						String _blank_page = url.substring(def_blank_url_head.length());
						Log.d("Unity", "find defined prefix key:" + def_blank_url_head +
								", blank with " + _blank_page);
						Log.d("Unity", "Non-handled web site.");
						try {
							Intent i = new Intent (android.content.Intent.ACTION_VIEW);
							i.setData(Uri.parse(_blank_page));
							startActivity(i);
						}
						catch(Exception e) {
							Log.e("Unity", e.toString());
						}
					}
					// The configured error prefix sets CLEAN_LOGIN_STATUS, shows the query string
					// and closes the activity, so the following onStop reports that bit.
					if(!_process_handle && url.startsWith(extra_handler_error)) {
						_process_handle = true;
						String _param_string = Uri.parse(url).getQuery();
						Log.d("Unity", "Error handle: " + _param_string);
						_on_stop_flag = _on_stop_flag | OnStopFlag.CLEAN_LOGIN_STATUS.bit_flag;
						Toast.makeText(self, "Catch Error: " + _param_string, Toast.LENGTH_LONG).show();
						self.finish();
					}
					
					// The payment result comes from the re query parameter; only the value "1"
					// sets PREPAID, and the page is not loaded either way.
					if(!_process_handle && url.startsWith(extra_handler_payment)) {
						_process_handle = true;
						String _param_result = Uri.parse(url).getQueryParameter("re");
						if("1".equals(_param_result)) {
							_on_stop_flag = _on_stop_flag | OnStopFlag.PREPAID.bit_flag;
						}
					}
					// Any other URL stays in this WebView only when isInternalSite accepts it;
					// otherwise it goes to an external viewer.
					if(!_process_handle) {
						if(isInternalSite(url)) {
							view.loadUrl(url);
						}
						else {
							Log.d("Unity", "External web site: " + url);
							try {
								Intent i = new Intent (android.content.Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
							catch(Exception e) {
								Log.e("Unity", e.toString());
							}
						}
					}
					return true;
				}
        		
        	});
        	webview.setWebChromeClient(new WebChromeClient());
        }
    }
    
    /**
     * Prefix match against the configured list: a null list accepts every URL, null entries are
     * skipped, and with one entry a URL is internal only if it starts with that entry's exact
     * text.
     */
    private boolean isInternalSite(String url) {
    	if(extra_internal_site == null) {
    		return true;
    	}
    	for(String site : extra_internal_site) {
    		if(site != null && url.startsWith(site)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Rebuilds the UI with no saved state, so the page follows InitalUI's fallback order; the
     * activity gets this callback only for changes its manifest declares it handles.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		InitalUI(null);
    }
    
	/**
	 * Saves the WebView history so InitalUI can pass it to restoreState when the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(webview != null) {
			webview.saveState(outState);
		}
	}

	/**
	 * Methods that page scripts call through the ujmpp object registered in InitalUI; info returns
	 * a fixed JSON version string.
	 */
	class JSInterface {
		private String _info = "{\"version\":\"1.0\"}";
		
		public String info() {
			return _info;
		}
		
		public void close() {
			self.finish();
		}
		
		/**
		 * A length of 0 gives a short toast; any other value gives a long one.
		 */
		public void toast(String words, int length) {
			Toast.makeText(self, words, 0 == length ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		}
		
		public void alert(final String title, final String content, final String button, final String onclick) {
			AlertDialog.Builder alert = new AlertDialog.Builder(self);
			alert.setTitle(title);
			alert.setMessage(content);
			alert.setNeutralButton(button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(webview != null) {
						webview.loadUrl(onclick);
					}
				}
			});
			alert.show();
		}
	}

	/**
	 * Sends the accumulated flags as a decimal string (0 when nothing happened) to the
	 * OnPluginStop method of the Unity object named by param_unity_event_handler, then clears them
	 * so the next stop reports only new events.
	 */
	@Override
    public void onStop() {
		super.onStop();
		Log.d("Unity", "Plugin Activity handle onStop()");
		UnityPlayer.UnitySendMessage(extra_event_handler, "OnPluginStop", String.valueOf(_on_stop_flag));
		_on_stop_flag = OnStopFlag.INIT_STATUS.bit_flag;
	}
}
