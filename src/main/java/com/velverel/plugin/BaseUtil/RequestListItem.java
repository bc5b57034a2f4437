package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

/**
 * One queued plugin request: the engine's request code, the plugin's function, a value the plugin
 * keeps with it, and the command's parameters.
 */
public class RequestListItem {
	private int requestCode;
	private int func;
	/**
	 * Held as given; this class never reads or changes it.
	 */
	private Object pluginParam;
	private JSONObject params;

	public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
		this.requestCode = requestCode;
		this.func = func;
		this.pluginParam = pluginParam;
		this.params = params;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getFunc() {
		return func;
	}

	public Object getPluginParam() {
		return pluginParam;
	}

	public JSONObject getParams() {
		return params;
	}

	/**
	 * Answers the engine for this request; an internal request (a negative code) answers nobody.
	 */
	public void result(int code, String msg) {
		// Zero counts as an engine request and is answered; only codes below zero are dropped.
		if (requestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, code, msg);
		}
	}
}
