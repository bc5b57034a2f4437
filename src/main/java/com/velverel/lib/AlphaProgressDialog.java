/*
 * A ProgressDialog subclass whose one constructor only passes the context to ProgressDialog.
 */
package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The plugins' loading spinner.
 */
public class AlphaProgressDialog extends ProgressDialog {

    public AlphaProgressDialog(Context context) {
        super(context);
    }
}
