// Stand-in for Facebook's login manager: logging in opens the login screen for result, for the
// device's user (its ANDROID_ID); choosing it returns this intent as the result's data.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("userId", userId), FacebookSdk.REQUEST_CODE_OFFSET);
    }
}
