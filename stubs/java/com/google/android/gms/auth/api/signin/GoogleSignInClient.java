// Stand-in for Google sign-in's client. The device has one Google account, named after its
// ANDROID_ID; silent sign-in works once that account has signed in through the account screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final String email;
    private final GoogleSignInOptions options;

    GoogleSignInClient(String email, GoogleSignInOptions options) {
        this.email = email;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        if (GoogleSignIn.signedIn.contains(email))
            task.setResult(GoogleSignIn.account(email, options.serverAuthCodeRequested));
        else
            new Handler(Looper.getMainLooper()).post(
                    () -> task.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        return task;
    }

    /** The account screen; choosing the account returns this intent as the result's data. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("email", email)
                .putExtra("serverAuthCodeRequested", options.serverAuthCodeRequested);
    }
}
