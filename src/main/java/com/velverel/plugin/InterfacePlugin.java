package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plugin that the game's engine loads by class name through PluginUtils and drives with
 * commands; PluginUtils also hands it activity results and lifecycle events.
 */
public interface InterfacePlugin {

	enum ActivityLifeCycle { Create, Start, Resume, Pause, Stop, Save, Destroy }

	void setDebugMode(boolean debugMode);

	String getPluginInfo();

	int getPluginFunc();

	void changeConfigs(JSONObject configs);

	/**
	 * requestCode is what the answer is sent back under; negative codes are never answered, as
	 * RequestListItem.result shows.
	 */
	void sendCommand(int requestCode, int func, JSONObject params);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data);
}
