package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

/**
 * Stand-in for the Facebook SDK's app events (an analytics service, not rebuilt): each event is
 * logged with its parameters under the tag "AppEvents".
 */
public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logged; null parameters throw here, unlike the SDK.
     */
    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        for (String key : parameters.keySet()) {
            params.put(key, parameters.get(key));
        }
        Log.i("AppEvents", eventName + " " + params);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = new Bundle(parameters);
        params.putString("fb_currency", currency.getCurrencyCode());
        params.putString("_valueToSum", purchaseAmount.toPlainString());
        logEvent("fb_mobile_purchase", params);
    }
}
