/*
 * Registered to receive broadcasts, but onReceive ignores each intent it gets and does nothing.
 */
package com.velverel.arabic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IRInstallReceiver extends BroadcastReceiver {

    public IRInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
