/*
 * Drives the activity's rewarded-video calls on the game's thread and checks the callback lines
 * they print. A load reports its ad type. A show sends the reward to a cloud function chosen by
 * the ad type and reports the close. Type 3 fails. Each test logs in as a guest first.
 */
package com.alvemex.pkfoodfighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class RewardedVideoTest extends HostedTest {
    /**
     * A close with no reward result; after a good show it comes alongside the result line, and
     * alone when nothing was shown.
     */
    private static final String CLOSED = "onRewardVideoResult false null";

    @Before
    public void login() throws Exception {
        loginAsGuest();
    }

    @Test
    public void loadReportsTheLoadedType() throws Exception {
        assertEquals(List.of("onRewardVideoLoaded 1"), call(() -> activity.loadRewardVideo(1)));
    }

    @Test
    public void showSendsTheRewardToCloudScriptAndReportsTheClose() throws Exception {
        assertWatched(1, "WatchCoinShopAd");
    }

    @Test
    public void eachAdTypeHasItsOwnRewardFunction() throws Exception {
        assertWatched(0, "WatchDailyLoginAd");
        assertWatched(2, "WatchAwardScreenAd");
    }

    @Test
    public void nothingToShowReportsFailure() throws Exception {
        // Type 3 loads nothing and prints no line.
        assertEquals(List.of(), call(() -> activity.loadRewardVideo(3)));
        assertEquals(List.of(CLOSED), call(() -> activity.showRewardVideo(3)));
    }

    @Test
    public void aFailedLoadLoadsTheSameTypeAgain() throws Exception {
        call(() -> activity.loadRewardVideo(2));
        // A failed load, here with error code 3, reloads the last requested type, 2, and not a
        // type taken from the code.
        assertEquals(List.of("onRewardVideoLoaded 2"), call(() -> activity.onRewardedVideoAdFailedToLoad(3)));
    }

    private void assertWatched(int adType, String function) throws Exception {
        call(() -> activity.loadRewardVideo(adType));
        List<String> results = call(() -> activity.showRewardVideo(adType));
        // Exactly two lines, in an order that is not checked: the reward result and the close.
        assertEquals(2, results.size());
        assertTrue(results.contains(CLOSED));
        // The stub ad always rewards 10 coins, which arrive as rewardType and rewardAmount, with
        // the amount as 10.0.
        assertTrue(results.contains("onRewardVideoResult true {\"FunctionName\":\"" + function
                + "\",\"FunctionParameter\":{\"rewardType\":\"coins\",\"rewardAmount\":10.0}}"));
    }
}
