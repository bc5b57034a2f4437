/*
 * Sends a URL-encoded form POST on an AsyncTask background thread and reports the outcome through
 * TaskCallback on the UI thread. Callers set the fields with setParams or setGenerateParams before
 * execute. doInBackground then leaves the body or error text in returnInfo, and onPostExecute
 * hands that text and the success flag to the callback. Only HTTP 200 counts as success.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A form POST to the game's server, made off the UI thread and answered on it: success with the
 * body on HTTP 200, else failure with what went wrong (the server's text, when it sent one).
 */
public class HttpRequestTask extends AsyncTask<Void, Void, Boolean> {
	private String url;
	private TaskCallback callback;
	private Map<String, String> params = new HashMap<String, String>();
	private String returnInfo;

	public HttpRequestTask(String url, TaskCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * The client id, the function and each field of the command's parameters.
	 */
	public void setGenerateParams(int clientId, String func, JSONObject commandParams) {
		// Replaces any map set earlier rather than merging. A command key named clientId or func
		// overwrites those two, since it is put afterwards.
		params = new HashMap<String, String>();
		params.put("clientId", String.valueOf(clientId));
		params.put("func", func);
		if (commandParams != null) {
			for (Iterator<String> it = commandParams.keys(); it.hasNext(); ) {
				String key = it.next();
				params.put(key, commandParams.optString(key));
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Gives e.g. clientId=3&func=login, with the ampersand only between pairs, in
				// HashMap order, which is not fixed.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and reads the status; any other status, such as
			// 404, is read from the error stream.
			int code = connection.getResponseCode();
			boolean ok = code == HttpURLConnection.HTTP_OK;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
			}
			returnInfo = body.toString("UTF-8");
			// A failure with an empty body still gives text; e.g. a 500 with no body yields "HTTP
			// 500".
			if (!ok && returnInfo.isEmpty()) {
				returnInfo = "HTTP " + code;
			}
			return ok;
		} catch (Exception e) {
			// Bad URLs, timeouts (10 s to connect, 30 s to read) and I/O errors all end here as
			// failure, with the exception's text as returnInfo.
			returnInfo = e.toString();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onTaskCallback(success, returnInfo);
	}
}
