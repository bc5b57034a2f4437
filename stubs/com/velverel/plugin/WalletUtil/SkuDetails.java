package com.velverel.plugin.WalletUtil;

/**
 * Part of the Play billing stand-in (see IabHelper): a product's store details.
 */
public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
