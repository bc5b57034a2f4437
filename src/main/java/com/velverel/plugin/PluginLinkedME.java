/*
 * Holds the JSON form of the latest link parameters and returns it to the game on request.
 * MiddleActivity stores the string through setJsonStr. Step 5 of sendCommand answers with status 0
 * and that string, or status 4 when none is stored. Each Resume lifecycle event calls
 * setImmediate(true) on the LinkedME instance.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.microquation.linkedme.android.LinkedME;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLinkedME implements InterfacePlugin {

    private Activity mContext = null;
    private int curRequestCode = -1;
    private String jsonStr = null;

    public PluginLinkedME() {
        mContext = PluginUtils.getInstance().getMainActivity();
    }

    public void setJsonStr(String str) {
        try {
            // The string is parsed only to validate it; invalid JSON is logged and leaves the
            // previously stored value in place.
            new JSONObject(str);
            this.jsonStr = str;
            MoYuLog.i("json" + str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPluginFunc() {
        return 32;
    }

    @Override
    public String getPluginInfo() {
        return "PluginLinkedME";
    }

    @Override
    public void changeConfigs(JSONObject config) {

    }

    @Override
    public void setDebugMode(boolean enable) {
    }

    @Override
    public void sendCommand(int callbackKey, int step, JSONObject params) {
        // A non-negative curRequestCode marks a request in progress, and a new request gets status
        // 2 at once.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(callbackKey, 2, null);
            return;
        }
        curRequestCode = callbackKey;
        switch (step) {
            case 5: // return the stored link parameters
                if (jsonStr != null) {
                    PluginUtils.onPluginResultAsync(callbackKey, 0, jsonStr);
                } else {
                    PluginUtils.onPluginResultAsync(callbackKey, 4, null);
                }
                break;
        }
        // Only step 5 is answered; any other step gets no reply and frees the request code too.
        curRequestCode = -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onLifeCycle(ActivityLifeCycle state, Bundle data) {
        switch (state) {
            case Resume:
                LinkedME.getInstance().setImmediate(true);
                break;
        }
    }
}
