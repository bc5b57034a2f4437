package com.velverel.plugin.WalletUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing helper (a billing service is not rebuilt). It answers unpaid:
 * setup succeeds, the store knows no prices and owns nothing, and every purchase flow ends in
 * failure, unless a test's own call to markBought says a product is bought; then that product's
 * flow succeeds with a Purchase of the sku and payload, and the inventory lists it until it is
 * consumed. Likewise a test's own call to setPrice lists that product's details in an inventory
 * query that asks for details. The store's purchase screen is opened for result; its answer comes
 * back through handleActivityResult.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /** Bought and not yet consumed: sku to the payload of its purchase flow. */
    private static final Map<String, String> sBought = new HashMap<String, String>();
    /** Products the store has details of: sku to price. */
    private static final Map<String, String> sPrices = new HashMap<String, String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode = -1;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored here; the Play billing sample's helper uses it to verify each purchase's
     * signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the store takes the product as bought (with an empty payload, as Play gives
     * when the purchase flow set none) until it is consumed.
     */
    public static synchronized void markBought(String sku) {
        sBought.put(sku, "");
    }

    /** For tests only: the store lists the product's details with this price. */
    public static synchronized void setPrice(String sku, String price) {
        sPrices.put(sku, price);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The listener runs before startSetup returns, unlike the Play billing sample's helper,
        // which answers only after its billing service connects.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (Map.Entry<String, String> bought : sBought.entrySet()) {
                inv.addPurchase(new Purchase(bought.getKey(), bought.getValue()));
            }
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (sPrices.containsKey(sku)) {
                        inv.addSkuDetails(sku, new SkuDetails(sPrices.get(sku)));
                    }
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * The tag is ignored here, unlike the Play billing sample's helper, which sends it to the
     * store as the payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        boolean bought;
        synchronized (IabHelper.class) {
            // The data is never read, unlike the Play billing sample's helper, which reads the
            // purchase and its signature from it.
            bought = resultCode == Activity.RESULT_OK && sBought.containsKey(purchaseSku);
            if (bought) {
                sBought.put(purchaseSku, purchasePayload);
            }
        }
        if (bought) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(purchaseSku, purchasePayload));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (IabHelper.class) {
            sBought.remove(purchase.getSku());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume."));
            }
        });
    }
}
