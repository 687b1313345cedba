/*
 * Checks the activity's player-data calls against the local PlayFab server that HostedTest starts.
 * It covers saving and reading back user data, reading read-only values the server wrote for the
 * player, calling cloud functions, and which cloud script revision later calls ask for. Each test
 * first logs in as a guest in @Before, and the returned player id lets the server side write data
 * for that player.
 */
package com.alvemex.pkfoodfighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.PlayFabServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DataTest extends HostedTest {
    private String playerId;

    @Before
    public void login() throws Exception {
        playerId = loginAsGuest();
    }

    @Test
    public void saveDataIsReadBack() {
        // Null before any save, because HostedTest gives each test a random ANDROID_ID and so a
        // new guest player.
        assertNull(activity.getUserData());
        activity.updateUserData("{\"coins\":5}");
        assertEquals("{\"coins\":5}", activity.getUserData());
    }

    @Test
    public void readOnlyDataIsWhatTheServerWrote() {
        PlayFabServer.setReadOnlyData(playerId, "level", "7");
        assertEquals("7", activity.getUserReadOnlyData("level"));
        assertNull(activity.getUserReadOnlyData("rank"));
    }

    @Test
    public void cloudScriptReturnsTheFunctionResult() {
        // The server echoes the request, and the parameter's 5 comes back as 5.0 after its round
        // trip as a JSON number.
        assertEquals("{\"FunctionName\":\"Grant\",\"FunctionParameter\":{\"coins\":5.0}}",
                activity.executeCloudScript("Grant", "{\"coins\":5}"));
        // An argument that is not JSON leaves no FunctionParameter in the echoed result.
        assertEquals("{\"FunctionName\":\"Grant\"}", activity.executeCloudScript("Grant", "x"));
        // With no function name, the call gives null instead of a result.
        assertNull(activity.executeCloudScript(null, null));
    }

    @Test
    public void laterCloudScriptCallsAskForTheSetRevision() throws Exception {
        activity.executeCloudScript("Grant", null);
        // With no version set, calls ask for revision 1.
        assertLogged("Grant ran at revision 1");
        activity.setCloudScriptVersion(7);
        activity.executeCloudScript("Grant", null);
        assertLogged("Grant ran at revision 7");
        // The reward call made after an ad is shown uses the same set revision, so the setting
        // also covers the ad path.
        call(() -> activity.loadRewardVideo(1));
        call(() -> activity.showRewardVideo(1));
        assertLogged("WatchCoinShopAd ran at revision 7");
    }

    private static void assertLogged(String message) {
        // Matches exact messages under the "etx" tag, from anywhere earlier in the test, because
        // ShadowLog keeps every log line of the test.
        assertTrue(ShadowLog.getLogsForTag("etx").stream().anyMatch(log -> log.msg.equals(message)));
    }
}
