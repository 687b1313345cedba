// Stand-in for Facebook's callback manager: it hands the login screen's result to the login
// callback. OK makes a current token, valid for 60 days, for the device's user.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            loginCallback.onCancel();
            return true;
        }
        AccessToken token = new AccessToken("fbtoken-" + data.getStringExtra("userId"),
                System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        AccessToken.setCurrentAccessToken(token);
        loginCallback.onSuccess(new LoginResult(token));
        return true;
    }
}
