// Stand-in for AppLovin's privacy settings: stores the consent flag in the app's preferences.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLovinPrivacySettings {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("applovin.privacy", Context.MODE_PRIVATE);
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        preferences(context).edit().putBoolean("consent", hasUserConsent).apply();
    }

    public static boolean isUserConsentSet(Context context) {
        return preferences(context).contains("consent");
    }

    public static boolean hasUserConsent(Context context) {
        return preferences(context).getBoolean("consent", false);
    }
}
