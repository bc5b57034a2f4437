package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' product: its name and price.
 */
public class Product {
    private final Map<String, String> fields = new HashMap<String, String>();

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", Double.toString(price));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
