// Stand-in for Google sign-in's entry point; it keeps the accounts that have signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignIn {
    static final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    /**
     * Unlike the real client, the account here is fixed by the device's ANDROID_ID and not chosen
     * by the user.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new GoogleSignInClient("player-" + androidId + "@gmail.com", options);
    }

    static GoogleSignInAccount account(String email, boolean serverAuthCodeRequested) {
        return new GoogleSignInAccount(serverAuthCodeRequested ? "authcode-" + email : null);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = new Task<>();
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            task.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        } else {
            signedIn.add(email);
            task.setResult(account(email, data.getBooleanExtra("serverAuthCodeRequested", false)));
        }
        return task;
    }
}
