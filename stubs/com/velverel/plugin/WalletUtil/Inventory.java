package com.velverel.plugin.WalletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Play billing stand-in (see IabHelper): product details and owned purchases.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        skuMap.put(sku, details);
    }
}
