package com.velverel.plugin.WalletUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Play billing stand-in (see IabHelper): a bought product. The stand-in signs
 * nothing, so the signature is empty.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        try {
            originalJson = new JSONObject().put("productId", sku)
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
