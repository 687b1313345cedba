/*
 * Checks guest, Facebook and Google sign-in, and the PlayFab logins built on them, through the
 * onLoginComplete lines the activity prints. Facebook and Google sign-ins open a screen for
 * result. The test reads that intent with openedScreen and answers it with OK or cancel, and the
 * stubs turn an OK into a current token or a signed-in account for the device's ANDROID_ID. Each
 * test runs on a new random ANDROID_ID, so its guest and linked players start unknown to the
 * server.
 */
package com.alvemex.pkfoodfighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.facebook.AccessToken;
import com.playfab.PlayFabSettings;

import org.junit.Test;

import java.util.List;

public class SignInTest extends HostedTest {
    /**
     * After onLoginComplete the three fields are success, whether a player was newly created, and
     * a player id, which is null here.
     */
    private static final List<String> SIGNED_IN = List.of("onLoginComplete true false null");
    private static final List<String> FAILED = List.of("onLoginComplete false false null");

    @Test
    public void guestLoginCreatesThePlayerOnceForTheDevice() throws Exception {
        List<String> first = call(activity::loginAsGuest);
        assertEquals(1, first.size());
        // The first login prints "true true" and the new 16-character id; a second login from the
        // same ANDROID_ID reports no new player and gives the same id.
        String playerId = first.get(0).replace("onLoginComplete true true ", "");
        assertEquals(16, playerId.length());
        assertEquals(List.of("onLoginComplete true false " + playerId), call(activity::loginAsGuest));
    }

    @Test
    public void refusedLoginsAndLinksReportFailure() throws Exception {
        // Without an ANDROID_ID, the guest login fails.
        setAndroidId(null);
        assertEquals(FAILED, call(activity::loginAsGuest));

        setAndroidId("linking-device");
        loginAsGuest();
        signInToFacebook();
        // An expired session ticket makes the link call fail even after a successful Facebook
        // sign-in.
        PlayFabSettings.ClientSessionTicket = "expired";
        assertEquals(FAILED, call(() -> activity.loginToPlayFabWithFacebook(true)));
    }

    @Test
    public void facebookSignInOpensTheScreenUntilATokenIsCurrent() throws Exception {
        // Clearing the current token makes loginToFacebook open the login screen instead of
        // reporting success.
        AccessToken.setCurrentAccessToken(null);
        assertEquals(FAILED, answer(facebookScreen(), false));
        assertEquals(SIGNED_IN, answer(facebookScreen(), true));
        // Once the OK answer has made a token current, sign-in reports success at once and opens
        // no screen.
        assertEquals(SIGNED_IN, call(activity::loginToFacebook));
        assertNull(openedScreen());
    }

    @Test
    public void googleSignInFallsBackToTheAccountScreenUntilSignedIn() throws Exception {
        // Until the account has signed in through the screen, the stub's silent sign-in fails and
        // the account screen opens.
        assertEquals(FAILED, answer(googleScreen(), false));
        assertEquals(SIGNED_IN, answer(googleScreen(), true));
        // After an OK, GoogleSignIn's static signed-in set holds the account, so silent sign-in
        // succeeds without a screen. Each test's random ANDROID_ID gives a new account name, so
        // tests do not share sign-ins.
        assertEquals(SIGNED_IN, call(activity::loginToGoogle));
        assertNull(openedScreen());
    }

    @Test
    public void playFabWithFacebookLogsInAndLinks() throws Exception {
        signInToFacebook();
        assertPlayFabLoginAndLink(activity::loginToPlayFabWithFacebook);
    }

    @Test
    public void playFabWithGoogleLogsInAndLinks() throws Exception {
        answer(googleScreen(), true);
        assertPlayFabLoginAndLink(activity::loginToPlayFabWithGoogle);
    }

    /**
     * Lets both PlayFab login methods, which take the link flag, share one check.
     */
    private interface PlayFabLogin {
        void login(boolean linkAccount);
    }

    /** A first login creates a player; linking moves the identity to the guest player. */
    private void assertPlayFabLoginAndLink(PlayFabLogin playFab) throws Exception {
        // Without linking, the first PlayFab login for this identity creates a player. The line's
        // first 26 characters are the fixed prefix and the rest is the new id.
        String created = call(() -> playFab.login(false)).get(0);
        assertEquals("onLoginComplete true true ", created.substring(0, 26));
        String guestId = loginAsGuest();
        // The guest player logged in next is a different player.
        assertNotEquals(created.substring(26), guestId);
        // Linking attaches the Facebook or Google identity to the logged-in guest, and the line
        // reports no new player and a null id.
        assertEquals(SIGNED_IN, call(() -> playFab.login(true)));
        // A later login without linking returns the guest's id, so the identity now leads to that
        // player.
        assertEquals(List.of("onLoginComplete true false " + guestId), call(() -> playFab.login(false)));
    }

    private void signInToFacebook() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        assertEquals(SIGNED_IN, answer(facebookScreen(), true));
    }

    private Intent facebookScreen() throws Exception {
        return screen(activity::loginToFacebook, "com.facebook.LOGIN");
    }

    private Intent googleScreen() throws Exception {
        return screen(activity::loginToGoogle, "com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** The sign-in reports nothing yet and opens its screen for result. */
    private Intent screen(Runnable signIn, String action) throws Exception {
        assertEquals(List.of(), call(signIn));
        Intent screen = openedScreen();
        // The action names match the intents that the LoginManager and GoogleSignInClient stubs
        // build.
        assertEquals(action, screen.getAction());
        return screen;
    }
}
