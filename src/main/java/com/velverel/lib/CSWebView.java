package com.velverel.lib;

import android.app.Activity;

/**
 * A closable web page under a title; a page whose URL starts with closeUrl ends it.
 */
public class CSWebView extends WebViewDialog {
    private String mTitle;

    public CSWebView(Activity activity, String title, String url, final String closeUrl) {
        super(activity, url, new WebViewDialogDelegate() {
            @Override
            public void closeWebView() {
            }

            @Override
            public boolean checkRedirectUrl(String pageUrl) {
                // A null closeUrl never ends the page; startsWith also matches longer URLs, e.g.
                // closeUrl "a/done" matches "a/done?ok=1".
                return closeUrl != null && pageUrl.startsWith(closeUrl);
            }
        }, true);
        mTitle = title;
    }

    @Override
    public void show() {
        super.show();
        setTitle(mTitle);
    }
}
