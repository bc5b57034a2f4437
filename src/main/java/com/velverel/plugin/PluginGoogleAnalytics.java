/*
 * Forwards analytics commands from the game to a Google Analytics Tracker. The tracker is the
 * application's default tracker, fetched at construction, so PluginUtils must already hold the
 * main activity and its application must be a MultiLinkedApplication. sendCommand accepts step 3
 * only, parses eventParams from a JSON string and dispatches on eventName to one private sender
 * per hit type. Each sender reads its fields from that object and sends a single hit. The Create
 * lifecycle event installs crash reporting and turns on advertising-id and automatic activity
 * tracking.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.game.MultiLinkedApplication;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAnalytics implements InterfacePlugin {
    /**
     * This initialiser runs before the constructor body, so the cast below uses whichever main
     * activity PluginUtils holds at construction time.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    private Tracker mTracker;
    public PluginGoogleAnalytics() {
        MultiLinkedApplication application = (MultiLinkedApplication) mContext.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return "PluginGoogleAnalytics";
    }

    @Override
    public void changeConfigs(JSONObject config) {

    }

    @Override
    public void setDebugMode(boolean enable) {

    }

    @Override
    public void sendCommand(int callbackKey, int step, JSONObject params) {
        try {
            // Commands for other steps, or without eventName, are ignored, and an unknown
            // eventName falls through the switch with no effect. eventParams must be a JSON object
            // encoded as a string, such as {"screenName":"Shop"}; a missing or malformed value
            // raises JSONException and nothing is sent.
            if (step == 3 && params.has("eventName")) {
                String eventName = params.getString("eventName");
                String eventStr = params.getString("eventParams");
                JSONObject eventParams = new JSONObject(eventStr);
                switch (eventName) {
                    case "sendAdvertise":
                        sendAdvertise(eventParams);
                        break;
                    case "sendExceptionOne":
                        sendExceptionOne(eventParams);
                        break;
                    case "sendExceptionTwo":
                        sendExceptionTwo(eventParams);
                        break;
                    case "customDimension":
                        customDimension(eventParams);
                        break;
                    case "customMetric":
                        customMetric(eventParams);
                        break;
                    case "sendEvent":
                        sendEvent(eventParams);
                        break;
                    case "sentNonInteractionEvent":
                        sendNonInteractionEvent(eventParams);
                        break;
                    case "sendScreen":
                        sendScreen(eventParams);
                        break;
                    case "sendSocialIntercourse":
                        sendSocialIntercourse(eventParams);
                        break;
                    case "sendUserId":
                        sendUserId(eventParams);
                        break;
                    case "sendUserTiming":
                        sendUserTiming(eventParams);
                        break;
                    case "sendPurchase":
                        sendPurchase(eventParams);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendAdvertise(JSONObject params) {
        try {
            // The screen name set on the tracker stays there and is attached to later hits too,
            // not only this campaign screen view.
            mTracker.setScreenName(params.getString("screenName"));
            String campaignUrl = params.getString("campaignUrl");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(campaignUrl).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionOne(JSONObject params) {
        try {
            // isFatal arrives as a string and Boolean.parseBoolean gives true only for "true" in
            // any letter case; "1" or "yes" gives false.
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            params.getString("description"))
                    .setFatal(Boolean.parseBoolean(params.getString("isFatal")))
                    .build());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void sendExceptionTwo(JSONObject params) {
        try {
            // The text is wrapped in a new Exception so StandardExceptionParser can format it with
            // the current thread name; these reports are always sent as non-fatal.
            Exception exception = new Exception(params.getString("exception"));
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(mContext, null)
                                    .getDescription(Thread.currentThread().getName(), exception))
                    .setFatal(false)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customDimension(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            // Numeric fields arrive as strings. A non-numeric value throws NumberFormatException,
            // which the JSONException handler does not catch, so it propagates out of sendCommand.
            int dimensionIndex = Integer.parseInt(params.getString("dimensionIndex"));
            String dimensionName = params.getString("dimensionName");
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(dimensionIndex, dimensionName)
                    .build());
            MoYuLog.i("customDimension");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customMetric(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            // Both numbers are parsed from strings; for example "2" and "150" send custom metric 2
            // with value 150.
            int metricIndex = Integer.parseInt(params.getString("metricIndex"));
            int metricValue = Integer.parseInt(params.getString("metricValue"));
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomMetric(metricIndex, metricValue)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //label and value are optional
    private void sendEvent(JSONObject params) {
        // With no tracker the event is dropped before any parameter is read.
        if (mTracker != null) {
            try {
                String category = params.getString("category");
                String action = params.getString("action");

                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
                if (params.has("label")) {
                    String label = params.optString("label");
                    builder.setLabel(label);
                }
                if (params.has("value")) {
                    // value must be a whole-number string: "42" becomes 42L, while "4.5" throws
                    // NumberFormatException past the JSONException catch.
                    long value = Long.parseLong(params.optString("value"));
                    builder.setValue(value);
                }
                mTracker.send(builder.build());
                MoYuLog.i("sendEvent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNonInteractionEvent(JSONObject params) {
        try {
            // This sender reads categoryId and actionId, not the category and action keys
            // sendEvent uses. Non-interaction hits are left out of interaction-based figures such
            // as bounce rate.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(params.getString("categoryId"))
                    .setAction(params.getString("actionId"))
                    .setNonInteraction(true)
                    .build());
            MoYuLog.i("sentNonInteractionEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendScreen(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            mTracker.setScreenName(screenName);
            // The screen-view hit carries no name of its own, so the name must be set on the
            // tracker first.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MoYuLog.i("sendScreen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSocialIntercourse(JSONObject params) {
        try {
            HitBuilders.SocialBuilder socialBuilder = new HitBuilders.SocialBuilder()
                    .setNetwork(params.getString("socialNetwork"))
                    .setAction(params.getString("socialAction"));
            //optional param
            if (params.has("socialTarget")) {
                socialBuilder.setTarget(params.optString("socialTarget"));
            }
            mTracker.send(socialBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserId(JSONObject params) {
        try {
            // &uid stays set on the tracker, so every later hit from any sender also carries this
            // user id until it is changed.
            mTracker.set("&uid", params.getString("userId"));
            // This event will also be sent with &uid set.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(params.getString("category"))
                    .setAction(params.getString("action"))
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //value-required
    private void sendUserTiming(JSONObject params) {
        try {
            // value is the elapsed time as a whole-number string, e.g. "1500" for 1500
            // milliseconds.
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                    .setCategory(params.getString("category"))
                    .setValue(Long.parseLong(params.getString("value")))
                    .setVariable(params.getString("variable"));
            if (params.has("label")) {
                timingBuilder.setLabel(params.optString("label"));
            }
            mTracker.send(timingBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPurchase(JSONObject params) {

        try {
            String name = params.getString("name");
            // Double.valueOf turns "4.99" into 4.99; a non-number throws NumberFormatException
            // outside the JSONException catch.
            Double price = Double.valueOf(params.getString("price"));
            String transactionId = params.getString("transactionId");
            String category = params.getString("category");
            String action = params.getString("action");

            Product product = new Product().setName(name).setPrice(price);
            // The purchase action and its product are carried on an ordinary event hit and linked
            // by transactionId.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(transactionId);
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .addProduct(product)
                    .setProductAction(productAction);
            mTracker.send(builder.build());
            MoYuLog.i("sendPurchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle state, Bundle data) {
        // Only Create triggers setup; other lifecycle states are ignored.
        switch (state) {
            case Create:
                init();
                break;
        }
    }

    private void init() {
        // The reporter wraps the previous default handler, so an uncaught exception is reported
        // and then still passed on. Each Create event adds another wrapping layer.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mTracker, Thread.getDefaultUncaughtExceptionHandler(), mContext);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
    }
}
