/*
 * Receives LinkedME link properties from its launch intent. It turns their control parameters plus
 * a new-install flag into JSON, then on the Cocos2d-x GL thread both reports that JSON to the game
 * and stores it in PluginLinkedME. Whatever the intent holds, it then starts Coz2Activity and
 * finishes.
 */
package com.velverel.game;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginLinkedME;
import com.velverel.plugin.PluginUtils;
import com.microquation.linkedme.android.util.LinkProperties;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class MiddleActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            LinkProperties linkProperties =
                    getIntent().getParcelableExtra("lmLinkProperties");
            if (linkProperties != null) {
                HashMap<String, String> props = linkProperties.getControlParams();
                // The flag is stored as the text "true" or "false", since the map holds only
                // strings.
                props.put("isNewInstall", "" + linkProperties.isLMNewUser());
                final JSONObject jsonParams = new JSONObject(props);
                // The JSON is built here and captured as final, so the posted task only serialises
                // it; both the game event and the plugin update run on the engine's GL thread.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        VelverelActivity.sendEvent(5, 5, jsonParams.toString());
                        PluginLinkedME linkedME = (PluginLinkedME) PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME");
                        linkedME.setJsonStr(jsonParams.toString());
                    }
                });
            }
        }
        Intent intent = new Intent(this, Coz2Activity.class);
        startActivity(intent);
        finish();
    }
}
