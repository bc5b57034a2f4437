/*
 * Fetches a new GCM token when the instance ID token is refreshed and passes it to AppsFlyer as
 * the uninstall-tracking token.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String senderId = "YOUR_GCM_SENDER_ID";
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            String refreshedToken = instanceID.getToken(senderId, "GCM", null);
            // AppsFlyer is only updated when a token was actually returned.
            if (refreshedToken != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
            }
        }
        catch (Throwable t) {
            // Any failure from the token call is logged here and not rethrown.
            Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", t);
        }
    }
}
