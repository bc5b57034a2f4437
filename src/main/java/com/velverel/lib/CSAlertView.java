/*
 * Shows a modal two-button AlertDialog and reports the chosen button to the engine. The
 * constructor only queues the dialog on the UI thread, so it returns before anything is shown. The
 * tap arrives on the UI thread, and the engine callback is then posted to the GL thread.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * A two-button alert for the engine; the index of the pressed button goes back to the engine
 * through VelverelActivity.alertCallback on the GL thread.
 */
public class CSAlertView {

    public CSAlertView(final Activity activity, final String title, final String text, final int cancelIndex,
                       final String cancel, final int sureIndex, final String sure) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(text)
                        .setNegativeButton(cancel, answer(cancelIndex))
                        .setPositiveButton(sure, answer(sureIndex))
                        .create();
                // Not cancelable, so back or an outside tap can't close it; the engine hears back
                // only through one of the two buttons.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * The caller's index is reported, not Android's which value (BUTTON_NEGATIVE is -2). So
     * cancelIndex 0 and sureIndex 1 reach the engine as 0 and 1.
     */
    private static DialogInterface.OnClickListener answer(final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        VelverelActivity.alertCallback(index);
                    }
                });
            }
        };
    }
}
