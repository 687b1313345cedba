// Stand-in for Google Play Billing's SkuDetailsResponseListener.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, java.util.List<SkuDetails> skuDetailsList);
}
