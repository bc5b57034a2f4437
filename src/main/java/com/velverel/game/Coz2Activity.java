/*
 * Prepares the game's main activity before its base class starts: it sets up an edge-to-edge
 * fullscreen window, initializes Firebase, registers seven plugin classes with PluginUtils by
 * slash-separated class path, and reads channel info, all ahead of super.onCreate.
 */
package com.velverel.game;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;
import com.google.firebase.FirebaseApp;

public class Coz2Activity extends VelverelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first because requestWindowFeature throws once window content has been added.
        openFullScreenModel(this);
        FirebaseApp.initializeApp(this);
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGooglePlus");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginAppsflyer");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWeiXin");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAnalytics");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginLinkedME");
        readChannelInfo();
        super.onCreate(savedInstanceState);
    }

    public static void openFullScreenModel(Activity mActivity){
        try {
            // 刘海屏全屏显示FLAG
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                mActivity.getWindow().setAttributes(attributes);
                int uiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
                // Flags are OR-ed into the current visibility so existing bits stay set; content
                // lays out behind the bars while navigation and status bars are hidden.
                uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                mActivity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
