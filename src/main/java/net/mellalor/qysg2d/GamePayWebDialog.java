package net.mellalor.qysg2d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog holding the web pay page https://host/path, with each entry of params as a query
 * parameter. The page ends by navigating to a URL whose query carries the result: orderNo (with
 * amount and gamecoin) on success, error on failure; either closes the dialog.
 */
public class GamePayWebDialog extends Dialog {

	private static final String TAG = "GamePayWebDialog";

	public interface OnCompleteListener {
		void onSuccess(String orderNo, String amount, int gamecoin);

		void onFail(String errorString);
	}

	private final String url;
	private final OnCompleteListener listener;

	/** A theme that is no resource id, such as -1, gives the default dialog look. */
	public GamePayWebDialog(Activity activity, String host, String path, Bundle params, int theme,
			OnCompleteListener listener) {
		// Dialog reads 0 as its default theme, and resource ids are positive.
		super(activity, theme > 0 ? theme : 0);
		// path is appended as already encoded; the param values are encoded by
		// appendQueryParameter.
		Uri.Builder builder = new Uri.Builder().scheme("https").authority(host).appendEncodedPath(path);
		for (String key : params.keySet()) {
			builder.appendQueryParameter(key, params.getString(key));
		}
		this.url = builder.build().toString();
		this.listener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Every navigation is checked. A URL that has orderNo counts as success even when
				// it also has error.
				String orderNo = uri.getQueryParameter("orderNo");
				String error = uri.getQueryParameter("error");
				if (orderNo != null) {
					String gamecoin = uri.getQueryParameter("gamecoin");
					// The dialog closes before the listener runs, and the result URL itself is
					// never loaded.
					dismiss();
					listener.onSuccess(orderNo, uri.getQueryParameter("amount"),
							gamecoin == null || gamecoin.isEmpty() ? 0 : Integer.parseInt(gamecoin));
					return true;
				}
				if (error != null) {
					dismiss();
					listener.onFail(error);
					return true;
				}
				// Any other URL loads in the WebView as usual.
				return false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the dialog closes and the listener gets the description as the
				// failure text.
				Log.e(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
				dismiss();
				listener.onFail(description);
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Log.i(TAG, "load " + url);
		webView.loadUrl(url);
	}
}
