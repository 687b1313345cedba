// Stand-in for Google Play Billing's purchase: its receipt JSON and a signature.
package com.android.billingclient.api;

import com.google.gson.JsonObject;

public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        JsonObject json = new JsonObject();
        json.addProperty("productId", sku);
        json.addProperty("purchaseToken", purchaseToken);
        return json.toString();
    }

    /**
     * Not a real store signature here, only the token with a prefix.
     */
    public String getSignature() {
        return "signed:" + purchaseToken;
    }
}
