package com.velverel.plugin.BaseUtil;

/**
 * The answer of an HttpRequestTask: the body on success, else what went wrong.
 */
public interface TaskCallback {

	/**
	 * HttpRequestTask calls it on the UI thread, with returnInfo never null.
	 */
	void onTaskCallback(boolean success, String returnInfo);
}
