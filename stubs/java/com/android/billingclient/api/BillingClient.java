// Stand-in for Google Play Billing's client (1.x API shape). The store lists the SKUs of
// stubs/catalog.properties and answers unpaid, unless a test's own call has made it pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Properties catalog = new Properties();
    /** Owned purchases by SKU, as the store keeps them until they are consumed. */
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    private static boolean storePays;

    static {
        try (FileReader reader = new FileReader("stubs/catalog.properties")) {
            catalog.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tests only: makes later purchases paid (true) or cancelled (false). */
    public static void payForTests(boolean pays) {
        storePays = pays;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the real builder needs it to reach the Play
     * Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK at once on the caller's thread and never reports a disconnect, unlike the real
     * client, which binds to the billing service and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * Every feature counts as supported here, whatever the device supports.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            if (catalog.containsKey(sku))
                details.add(new SkuDetails(sku, catalog.getProperty(sku)));
        responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    /** The purchase result reaches the listener later, on the main thread, as the store's screen closes. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        if (!catalog.containsKey(sku))
            return BillingResponse.ITEM_UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(() -> {
            Purchase purchase = owned.get(sku);
            if (purchase != null) {
                listener.onPurchasesUpdated(BillingResponse.ITEM_ALREADY_OWNED, List.of(purchase));
            } else if (storePays) {
                purchase = new Purchase(sku, UUID.randomUUID().toString());
                owned.put(sku, purchase);
                listener.onPurchasesUpdated(BillingResponse.OK, List.of(purchase));
            } else {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        boolean freed = owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        consumeListener.onConsumeResponse(freed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
