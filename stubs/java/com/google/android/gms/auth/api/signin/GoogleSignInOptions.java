// Stand-in for Google sign-in's options: whether the server auth code is requested.
package com.google.android.gms.auth.api.signin;

/**
 * Ignores serverClientId, which the real builder keeps so the auth code is issued for that server.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    boolean serverAuthCodeRequested;

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.serverAuthCodeRequested = base.serverAuthCodeRequested;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            options.serverAuthCodeRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
