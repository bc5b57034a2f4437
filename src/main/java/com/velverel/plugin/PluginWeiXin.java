/*
 * Shares an image to the WeChat timeline through the WeChat SDK and reports one result per request
 * through PluginUtils. The Create lifecycle event builds the SDK handle. sendCommand then checks
 * that the app is installed and registered before posting the share to the UI thread.
 * curRequestCode holds the single pending request and refuses new commands with code 2 while set.
 * It is cleared when onResp maps the SDK response, when sending fails, or on Resume, which reports
 * code 2 for a share still pending.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.tornevio.clashhero.R;
import com.velverel.plugin.helper.MoYuLog;
import com.velverel.plugin.weiXinUtil.Util;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginWeiXin implements InterfacePlugin {
    private boolean wxRegistered = false;

    private IWXAPI api;
    private Activity mContext;
    /**
     * Never changed, so every share goes to the timeline.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;

    public String appId;

    private static final String TAG_WEI_XIN = "PluginWeiXin";

    private static final int WX_SHARE = 0;
    /**
     * -1 means no share is pending; any value of zero or more is the request awaiting onResp.
     */
    private int curRequestCode = -1;
    private static final int THUMB_SIZE = 100;

    /**
     * The app id is read here, before the Create lifecycle step builds the SDK handle with it.
     */
    public PluginWeiXin() {
        mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources().getString(R.string.wei_xin_app_id);
    }

    @Override
    public void setDebugMode(boolean bDebug) {
    }

    @Override
    public int getPluginFunc() {
        return 2;
    }

    @Override
    public String getPluginInfo() {
        return TAG_WEI_XIN;
    }

    @Override
    public void changeConfigs(JSONObject params) {
    }

    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }

        // A missing app fails with code 4 and a toast, without claiming the pending slot.
        if (!api.isWXAppInstalled()) {
            PluginUtils.onPluginResultAsync(requestCode, 4, null);
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "您还未安装微信客户端", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        }

        // Registration is retried here if it failed when the handle was created.
        if (!wxRegistered) {
            wxRegistered = api.registerApp(appId);
            if (!wxRegistered) {
                PluginUtils.onPluginResultAsync(requestCode, 4, null);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "微信应用注册失败，请检查配置！", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
        }

        // The slot is claimed before the switch, so a func other than 1, or params without
        // "image", stay pending until the next Resume reports code 2.
        curRequestCode = requestCode;

        switch (func) {
        case 1:
            if (params.has("image")) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareImage(params);
                    }
                });

            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
        switch (lifeCycle) {
        case Create:
            pluginWeiXinInit();
            break;
        case Resume:
            // Returning to the activity with a share still pending reports code 2 and frees the
            // slot, so a later onResp for it is ignored.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                curRequestCode = -1;
            }
            break;
        }
    }

    private void pluginWeiXinInit() {
        this.mContext = PluginUtils.getInstance().getMainActivity();
        getWxAPI(this.mContext);
    }

    /**
     * Loads the bitmap from the "image" path, sends it full size with a 100x100 scaled thumbnail,
     * and recycles the source after scaling. A send the SDK refuses ends the request with code 4.
     * A JSON error clears the request with no reply.
     */
    private void shareImage(JSONObject params) {
        try {
            String image = params.getString("image");
            Bitmap bmp = Util.getSDCardImg(image);

            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = mTargetScene;

            if (!api.sendReq(req)) {
                PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
                curRequestCode = -1;
            }
            MoYuLog.i("shareImage");
        } catch (JSONException e) {
            e.printStackTrace();
            curRequestCode = -1;
        }

    }

    /**
     * Creates the handle only once and records whether registering the app id succeeded.
     */
    public IWXAPI getWxAPI(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId, true);
            wxRegistered = api.registerApp(appId);
        }
        return api;
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, e.g. "img" at 12345 gives
        // "img12345"; a null type gives the time alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Maps SDK codes: OK to 0, denied and unknown codes to 4, user cancel to 2, unsupported to 1,
     * passing errStr except on success. Responses with no pending request are dropped.
     */
    public void onResp(BaseResp baseResp) {
        if (curRequestCode >= 0) {
            switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                PluginUtils.onPluginResultAsync(curRequestCode, 4, baseResp.errStr);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PluginUtils.onPluginResultAsync(curRequestCode, 2, baseResp.errStr);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                PluginUtils.onPluginResultAsync(curRequestCode, 1, baseResp.errStr);
                break;
            default:
                PluginUtils.onPluginResultAsync(curRequestCode, 4, baseResp.errStr);
                break;
            }
            curRequestCode = -1;
        }
    }

}
