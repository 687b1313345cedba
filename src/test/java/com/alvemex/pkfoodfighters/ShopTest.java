/*
 * Exercises the activity's in-app purchase calls against the billing stub and the local PlayFab
 * server: listing prices, failed purchases, and paid purchases that complete, whether consumed or,
 * for containers, unlocked. Each test logs in as a guest and loads the SKU list in @Before. The
 * store is switched to paying inside a test and back in @After, because BillingClient keeps that
 * flag in a static field that every test shares.
 */
package com.alvemex.pkfoodfighters;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.playfab.PlayFabSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class ShopTest extends HostedTest {
    private static final List<String> BOUGHT = List.of("onPurchaseComplete true");
    private static final List<String> NOT_BOUGHT = List.of("onPurchaseComplete false");

    @Before
    public void openShop() throws Exception {
        loginAsGuest();
        // Loads the SKU list before each test, so purchases run against a listed shop.
        call(activity::getPurchaseSkus);
    }

    @After
    public void stopPaying() {
        BillingClient.payForTests(false);
    }

    @Test
    public void pricesListTheSkusTheStoreHas() throws Exception {
        // Only SKUs found in the stub's catalog file appear, each with its formatted price.
        assertEquals(List.of("onGetSkusComplete true {\"coinpack1\":{\"price\":\"$0.99\"},\"coinpack2\":{\"price\":\"$1.99\"},"
                + "\"coinpack3\":{\"price\":\"$4.99\"},\"tu_fullcoins\":{\"price\":\"$2.99\"},\"tu_tipjar\":{\"price\":\"$0.99\"}}"),
                call(activity::getPurchaseSkus));
    }

    @Test
    public void unpaidOrUnlistedPurchasesFail() throws Exception {
        // A store that is not paying answers USER_CANCELED. coinpack4 is not in the catalog, so
        // launchBillingFlow returns ITEM_UNAVAILABLE at once. Both end as a false purchase result.
        assertEquals(NOT_BOUGHT, call(() -> activity.launchBillingFlow("coinpack1", false)));
        assertEquals(NOT_BOUGHT, call(() -> activity.launchBillingFlow("coinpack4", false)));
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        BillingClient.payForTests(true);
        assertEquals(BOUGHT, call(() -> activity.launchBillingFlow("coinpack2", false)));
        // Consumed: buying it again is a new purchase, not the owned one with its used receipt.
        assertEquals(BOUGHT, call(() -> activity.launchBillingFlow("coinpack2", false)));
    }

    @Test
    public void paidContainerIsUnlocked() throws Exception {
        BillingClient.payForTests(true);
        // The true flag marks the SKU as a container to unlock, here tu_fullcoins.
        assertEquals(BOUGHT, call(() -> activity.launchBillingFlow("tu_fullcoins", true)));
    }

    @Test
    public void refusedPurchaseStaysOwnedAndCompletesWhenBoughtAgain() throws Exception {
        BillingClient.payForTests(true);
        // An expired ticket makes the server refuse the purchase, so it stays in the stub's owned
        // map unconsumed. After a new login the store, now not paying, answers ITEM_ALREADY_OWNED
        // with that same purchase, which then completes.
        PlayFabSettings.ClientSessionTicket = "expired";
        assertEquals(NOT_BOUGHT, call(() -> activity.launchBillingFlow("coinpack3", false)));
        loginAsGuest();
        BillingClient.payForTests(false);
        assertEquals(BOUGHT, call(() -> activity.launchBillingFlow("coinpack3", false)));
    }
}
