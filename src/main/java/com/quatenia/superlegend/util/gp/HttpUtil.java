/*
 * Sends form-encoded HTTP POST requests and returns the response body as a string, turning every
 * failure into "" after logging it. post URL-encodes a map into key=value pairs joined by & and
 * hands the text to post2, which writes it, reads the whole answer and disconnects on every path.
 */
package com.quatenia.superlegend.util.gp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	private static final String TAG = "HttpUtil";

	/** Posts params form-encoded; gives the answer's body, or "" when the request fails. */
	public static String post(String url, Map<String, String> params, String charset) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// A null value encodes as empty, so a key mapped to null is sent as "key=".
				body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
			}
		} catch (Exception e) {
			Log.e(TAG, "post " + url + ": " + e);
			return "";
		}
		return post2(url, body.toString(), charset);
	}

	/** Posts body as it is; gives the answer's body, or "" when the request fails. */
	public static String post2(String url, String body, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Ten seconds each for connecting and for a read; a timeout ends in the catch and
			// returns "".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(charset));
			out.close();
			// For an HTTP error status this throws, so such answers also give "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				answer.write(buffer, 0, len);
			}
			in.close();
			return answer.toString(charset);
		} catch (Exception e) {
			Log.e(TAG, "post2 " + url + ": " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
