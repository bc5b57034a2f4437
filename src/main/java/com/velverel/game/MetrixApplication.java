/*
 * Starts the Yandex AppMetrica SDK once when the process's Application is created, before any
 * activity runs, and then turns on automatic activity tracking so screens are reported without
 * per-activity calls.
 */
package com.velverel.game;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MetrixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The config must be built before activate, and activate must run before tracking is
        // enabled.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                                    .build();

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
