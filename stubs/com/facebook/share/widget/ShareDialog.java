package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's share dialog: opens Facebook's share screen for result with the
 * request code given at registration. Its answer: an "error" extra is an error, OK a success
 * (with the extra "post_id"), anything else a cancel; a result without data is not answered.
 * A link can be shown when it has a URL; photos only through Facebook's app, when it is installed.
 */
public class ShareDialog {
    public static final String SHARE_ACTION = "com.facebook.SHARE";
    private static final String FACEBOOK_APP = "com.facebook.katana";

    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private final Activity activity;
    private int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            return ((ShareLinkContent) content).getContentUrl() != null;
        }
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return content instanceof SharePhotoContent;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.requestCode = requestCode;
        callbackManager.registerCallback(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data == null) {
                    return;
                }
                if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(SHARE_ACTION);
        intent.putExtra("mode", mode.name());
        intent.putExtra("content", content.getClass().getSimpleName());
        activity.startActivityForResult(intent, requestCode);
    }
}
