/*
 * Receives callbacks delivered through the IWXAPI SDK and hands them to the PluginWeiXin plugin,
 * showing a progress layout meanwhile. onCreate and onNewIntent both look the plugin up by name,
 * get an IWXAPI bound to this activity and let handleIntent route the intent to onReq or onResp. A
 * missing plugin or an unhandled intent finishes the activity at once, and both callbacks end with
 * finish.
 */
package com.tornevio.clashhero.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tornevio.clashhero.R;
import com.velverel.game.Coz2Activity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        try {
            PluginWeiXin pluginWeiXin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
            if (pluginWeiXin == null) finish();
            else {
                IWXAPI wxApi = pluginWeiXin.getWxAPI(this);
                // On a false result the activity finishes here rather than waiting for a callback.
                if (!wxApi.handleIntent(getIntent(), this)) {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this delivery, not the
        // one that created the activity.
        setIntent(intent);
        PluginWeiXin pluginWeiXin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
        if (pluginWeiXin == null) finish();
        else {
            IWXAPI wxApi = pluginWeiXin.getWxAPI(this);
            if (!wxApi.handleIntent(intent, this)) {
                finish();
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        try {
            Intent intent = new Intent(this, Coz2Activity.class);
            // An incoming request opens the game's main activity; a failed launch is ignored and
            // this activity still finishes.
            startActivity(intent);
        } catch (Exception err) {
        }

        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        PluginWeiXin pluginWeiXin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
        if (pluginWeiXin != null) {
            // The response is forwarded only when the plugin is loaded; either way the activity
            // closes.
            pluginWeiXin.onResp(baseResp);
        }
        finish();
    }
}
