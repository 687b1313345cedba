/*
 * Connects a native game, whose code is loaded from a shared library, to Android services:
 * rewarded video ads, Google Play Billing, Facebook and Google sign-in, PlayFab login, player data
 * and cloud script, and an audio output track. The native side calls the public and package
 * methods. Each method either runs work on the UI thread, which the ad and billing clients use, or
 * starts a background thread for blocking PlayFab calls. Results go back through the native on…
 * callbacks. State is passed between calls through fields: pendingAdType links loading, showing
 * and rewarding an ad; purchaseIsContainer links launching a purchase to its result; the stored
 * Facebook token and Google account link social sign-in to the PlayFab login that follows it. The
 * order of calls matters: getPurchaseSkus creates the billing client that launchBillingFlow and
 * purchase completion use, and the social sign-in methods must succeed before their PlayFab login
 * or link methods run.
 */
package com.alvemex.pkfoodfighters;

import android.app.NativeActivity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabClientModels.ExecuteCloudScriptRequest;
import com.playfab.PlayFabClientModels.ExecuteCloudScriptResult;
import com.playfab.PlayFabClientModels.GetUserDataRequest;
import com.playfab.PlayFabClientModels.GetUserDataResult;
import com.playfab.PlayFabClientModels.LinkFacebookAccountRequest;
import com.playfab.PlayFabClientModels.LinkFacebookAccountResult;
import com.playfab.PlayFabClientModels.LinkGoogleAccountRequest;
import com.playfab.PlayFabClientModels.LinkGoogleAccountResult;
import com.playfab.PlayFabClientModels.LogStatement;
import com.playfab.PlayFabClientModels.LoginWithCustomIDRequest;
import com.playfab.PlayFabClientModels.LoginWithFacebookRequest;
import com.playfab.PlayFabClientModels.LoginWithGoogleAccountRequest;
import com.playfab.PlayFabClientModels.UnlockContainerItemRequest;
import com.playfab.PlayFabClientModels.UnlockContainerItemResult;
import com.playfab.PlayFabClientModels.UpdateUserDataRequest;
import com.playfab.PlayFabClientModels.UpdateUserDataResult;
import com.playfab.PlayFabClientModels.ValidateGooglePlayPurchaseRequest;
import com.playfab.PlayFabClientModels.ValidateGooglePlayPurchaseResult;
import com.playfab.PlayFabErrors.PlayFabResult;
import com.playfab.PlayFabSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The activity registers itself as the listener for rewarded ads, purchase updates and consume
 * responses, so every SDK callback arrives in this class.
 */
public class PopKartsActivity extends NativeActivity implements RewardedVideoAdListener, PurchasesUpdatedListener, ConsumeResponseListener
{
    static {
        // Runs in a static initializer, so the library that implements the native methods below is
        // loaded before the activity can call any of them.
        System.loadLibrary("native-lib");
    }

    /**
     * Tag used by every log call in this class.
     */
    private static final String TAG = "etx";
    /**
     * Ad units chosen by the ad type number in loadRewardVideo: 0 uses this one, 1 uses the coin
     * shop unit, 2 uses the award screen unit.
     */
    private static final String DailyLoginAdUnit = "ca-app-pub-0000000000000000/0000000001";
    private static final String CoinShopAdUnit = "ca-app-pub-0000000000000000/0000000002";
    private static final String AwardScreenAdUnit = "ca-app-pub-0000000000000000/0000000003";

    /**
     * Shared serializer that turns cloud script results and the SKU price map into the JSON
     * strings passed to native code; the date pattern only affects Date values.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * Used by executeCloudScript to turn the parameter string from native code into a JsonObject
     * for PlayFab.
     */
    private static JsonParser parser = new JsonParser();

    /**
     * Written by launchBillingFlow and read when onPurchasesUpdated fires. Because it is one
     * field, it holds only the flag of the most recently launched purchase.
     */
    private boolean purchaseIsContainer = false;
    /**
     * Created only in getPurchaseSkus, and each call replaces it; launchBillingFlow and
     * completePurchaseWithPlayFab use whichever client was created last.
     */
    private BillingClient mBillingClient;

    /**
     * Last PlayFab login response. The guest, Facebook and Google login paths each overwrite it
     * from their own background thread.
     */
    private PlayFabResult<PlayFabClientModels.LoginResult> loginResult;

    /**
     * Set by setCloudScriptVersion. Until then cloud script calls ask for no revision, and PlayFab
     * runs the live one.
     */
    private PlayFabClientModels.CloudScriptRevisionOption cloudScriptRevisionSelection;
    /**
     * Boxed so that it stays null, with no specific revision sent, until setCloudScriptVersion
     * sets it together with the selection.
     */
    private Integer cloudScriptRevision;

    /**
     * Request code passed to startActivityForResult for interactive Google sign-in and matched in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Created by loginToGoogle and reused there to build the interactive sign-in intent.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set only by handleSignInResult on success; the PlayFab Google login and link read its server
     * auth code from it.
     */
    private GoogleSignInAccount mGoogleAccount;

    /**
     * Created once, on the first loginToFacebook call; while it is null, onActivityResult does not
     * forward Facebook results.
     */
    private CallbackManager mCallbackManager;
    /**
     * Set from the SDK's cached token or from a successful login; the PlayFab Facebook login and
     * link read its token string.
     */
    private AccessToken mAccessToken;

    /**
     * Copied into PlayFabSettings in onCreate and into every login request.
     */
    private static final String TitleId = "YOUR_TITLE_ID";

    /**
     * Implemented in the native library and called from the UI thread, SDK callback threads and
     * background threads. Social sign-in steps pass false and null; only PlayFab logins fill
     * newlyCreated and playfabId.
     */
    public native void onLoginComplete(boolean success, boolean newlyCreated, String playfabId);
    /**
     * On success, json is an object keyed by SKU, and each value holds a "price" string; on
     * failure it is null.
     */
    public native void onGetSkusComplete(boolean success, String json);
    public native void onPurchaseComplete(boolean success);
    /**
     * resultJson is the serialized cloud script result after a reward, or null for any failure or
     * closed ad.
     */
    public native void onRewardVideoResult(boolean success, String resultJson);
    /**
     * Receives pendingAdType, the type passed to the last loadRewardVideo call.
     */
    public native void onRewardVideoLoaded(int adType);

    /**
     * Ad instance from MobileAds, created in onCreate with this activity as its listener.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Shared builder; every ad request built from it carries the test devices added in onCreate.
     */
    private AdRequest.Builder mAdRequestBuilder;
    /**
     * Stays -1 until the first loadRewardVideo call; after that, every ad callback reports or uses
     * this value.
     */
    private int pendingAdType = -1;


    /**
     * Loads the ad unit for the type on the UI thread. For example, loadRewardVideo(1) loads the
     * coin shop unit, and a later onRewardedVideoAdLoaded reports 1 back to native code. For a
     * type outside 0 to 2, no ad is loaded, but pendingAdType still changes.
     */
    public void loadRewardVideo(int adType)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Set before loading so that the load, failure and reward callbacks all see the
                // type of this request.
                pendingAdType = adType;
                switch (adType) {
                    case 0:
                        mRewardedVideoAd.loadAd(DailyLoginAdUnit, mAdRequestBuilder.build());
                        break;
                    case 1:
                        mRewardedVideoAd.loadAd(CoinShopAdUnit, mAdRequestBuilder.build());
                        break;
                    case 2:
                        mRewardedVideoAd.loadAd(AwardScreenAdUnit, mAdRequestBuilder.build());
                        break;
                }
            }
        });
    }

    /**
     * The type check only logs a mismatch; the ad that is loaded is shown either way.
     */
    void showRewardVideo(int adType) {

        Log.v(TAG, "PopKartsActivity.showRewardVideo");

        if (adType != pendingAdType) {
            Log.e(TAG, "Mismatched ad type: " + pendingAdType + ", expected " + adType);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoaded is checked on the UI thread. If no ad is ready, native code gets a
                // failure at once instead of waiting for an ad callback.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
                else {
                    onRewardVideoResult(false, null);
                }
            }
        });
    }

    // RewardedVideoAdListener methods

    @Override
    public void onRewarded(RewardItem reward) {
        // Starts a background thread because ExecuteCloudScript blocks until PlayFab responds. The
        // cloud script, not the client, grants the reward, and its result goes to native code as
        // JSON.
        Log.w(TAG, "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
        Log.v(TAG, "PopKartsActivity.onRewarded (RewardedVideoAdListener)");

        // The ad reward is granted on the server

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Grab the reward data ^ and forward to cloud script

                ExecuteCloudScriptRequest request = new ExecuteCloudScriptRequest();

                // pendingAdType is read when the thread runs. A value outside 0 to 2 leaves
                // FunctionName unset.
                if (pendingAdType == 0)
                    request.FunctionName = "WatchDailyLoginAd";
                else if (pendingAdType == 1)
                    request.FunctionName = "WatchCoinShopAd";
                else if (pendingAdType == 2)
                    request.FunctionName = "WatchAwardScreenAd";

                // Forwards the reward type and amount reported by the ad SDK as the script's
                // parameter object.
                JsonObject params = new JsonObject();
                params.addProperty("rewardType", reward.getType());
                params.addProperty("rewardAmount", reward.getAmount());
                request.FunctionParameter = params;
                // Both fields are null unless setCloudScriptVersion has been called.
                request.RevisionSelection = cloudScriptRevisionSelection;
                request.SpecificRevision = cloudScriptRevision;

                PlayFabResult<ExecuteCloudScriptResult> result = PlayFabClientAPI.ExecuteCloudScript(request);

                // On error the method returns before reading result.Result, whose logs are echoed
                // only on success.
                if (result.Error != null) {
                    Log.e(TAG, "PlayFab GiveAdReward error: " + result.Error.errorMessage);
                    onRewardVideoResult(false, null);
                    return;
                }

                for (LogStatement statement : result.Result.Logs)
                    Log.v(TAG, statement.Message);

                // The function's return value is serialized with the shared Gson instance; a null
                // return becomes the string "null" here.
                String json = gson.toJson(result.Result.FunctionResult);

                onRewardVideoResult(true, json);
            }
        }).start();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.w(TAG, "onRewardedVideoAdLeftApplication");
    }

    /**
     * Reports a failure to native code whenever the ad closes. A reward result from onRewarded's
     * thread is reported separately, so the two calls can arrive in either order.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        Log.w(TAG, "onRewardedVideoAdClosed");
        onRewardVideoResult(false, null);
    }

    /**
     * Reloads the same ad type straight away. This repeats on every failure, with no delay or
     * retry limit.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.w(TAG, "onRewardedVideoAdFailedToLoad");
        loadRewardVideo(pendingAdType);
    }

    /**
     * Tells native code which type is ready, so it can enable the matching showRewardVideo call.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        Log.w(TAG, "onRewardedVideoAdLoaded");
        onRewardVideoLoaded(pendingAdType);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.w(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.w(TAG, "onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.w(TAG, "onRewardedVideoCompleted");
    }

    /// Startup

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up the SDKs once. It records no-consent for AppLovin, initializes AdMob, wires the
        // rewarded ad listener, adds test devices to the shared request builder, and sets the
        // global PlayFab title before any PlayFab request is made.
        super.onCreate(savedInstanceState);

        // AppLovin privacy consent
        AppLovinPrivacySettings.setHasUserConsent(false, getApplicationContext());

        // Admob
        MobileAds.initialize(this, "ca-app-pub-3940256099942544~3347511713");

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        mAdRequestBuilder = new AdRequest.Builder();
        mAdRequestBuilder.addTestDevice("073135AE0617F6E20537CD0B438354CE");
        mAdRequestBuilder.addTestDevice("7CF31DB398BC13FE9B76E509AF90CB69");
        mAdRequestBuilder.addTestDevice("CA56E34D42D8BD8E7E779551AFD6002E");

        // PlayFab
        PlayFabSettings.TitleId = TitleId;
    }

    /// Google Play Billing

    public void launchBillingFlow(final String productSku, final boolean isContainer)
    {
        // Captured because inside the Runnable, "this" is the Runnable and not the activity that
        // launchBillingFlow needs.
        final PopKartsActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // check that IAP is supported
                int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
                // Asks the client whether in-app items are supported for the VR feature type, and
                // reports a failed purchase if they are not.
                if (responseCode != BillingResponse.OK) {
                    Log.e(TAG, "FeatureType.IN_APP_ITEMS_ON_VR not supported");
                    onPurchaseComplete(false);
                }

                // Stored before launching, because the purchase result arrives later in
                // onPurchasesUpdated, which has no other way to know whether to unlock a
                // container.
                purchaseIsContainer = isContainer;

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(productSku)
                        .setType(BillingClient.SkuType.INAPP) // SkuType.INAPP or SkuType.SUBS
                        .build();
                // OK only means the purchase screen opened; the outcome of the purchase arrives
                // through onPurchasesUpdated.
                responseCode = mBillingClient.launchBillingFlow(activity, flowParams);

                if (responseCode != BillingResponse.OK) {
                    Log.e(TAG, "launchBillingFlow returned error: " + responseCode);
                    onPurchaseComplete(false);
                }
            }
        });
    }

    /**
     * Builds a new billing client with this activity as the purchase listener, connects it, then
     * asks for prices of a fixed SKU list. For example, if two SKUs come back, native code
     * receives an object such as {"coinpack1":{"price":...},"tu_tipjar":{"price":...}}.
     * onGetSkusComplete is called only after setup returns OK.
     */
    public void getPurchaseSkus()
    {
        final PopKartsActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Runs on the UI thread, and replaces any client from an earlier call.
                mBillingClient = BillingClient.newBuilder(activity).setListener(activity).build();

                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        Log.v(TAG, "onBillingSetupFinished");
                        if (responseCode == BillingResponse.OK) {

                            // Only these IDs are queried, so a new product needs an entry here
                            // before native code can get its price.
                            List<String> skuList = new ArrayList<>();
                            skuList.add("coinpack1");
                            skuList.add("coinpack2");
                            skuList.add("coinpack3");
                            skuList.add("coinpack4");
                            skuList.add("coinpack5");
                            skuList.add("tu_cleanup");
                            skuList.add("tu_fullcoins");
                            skuList.add("tu_fullrally");
                            skuList.add("tu_tipjar");

                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                            mBillingClient.querySkuDetailsAsync(params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                                            Log.v(TAG, "onSkuDetailsResponse");

                                            // A null list is treated the same as an error
                                            // response.
                                            if (responseCode == BillingResponse.OK && skuDetailsList != null)
                                            {
                                                JsonObject obj = new JsonObject();

                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                    JsonObject sd = new JsonObject();
                                                    sd.addProperty("price", skuDetails.getPrice());
                                                    // Keyed by SKU, so a repeated SKU would overwrite
                                                    // the earlier entry.
                                                    obj.add(skuDetails.getSku(), sd);
                                                }

                                                String json = gson.toJson(obj);

                                                onGetSkusComplete(true, json);
                                            }
                                            else {
                                                onGetSkusComplete(false, null);
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect is only logged; the client is not reconnected here, and the
                        // next getPurchaseSkus call builds a new one.
                        Log.v(TAG, "onBillingServiceDisconnected");

                    }
                });
            }
        });
    }

    void setCloudScriptVersion(int scriptVersion)
    {
        // Switches both cloud script paths, the ad reward and executeCloudScript, to this exact
        // revision. No shown method switches back.
        cloudScriptRevisionSelection = PlayFabClientModels.CloudScriptRevisionOption.Specific;
        cloudScriptRevision = scriptVersion;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Facebook request codes are checked first and go to the callback manager. Only code 0 is
        // treated as the result of Google sign-in.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (mCallbackManager != null && FacebookSdk.isFacebookRequestCode(requestCode)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == RC_SIGN_IN) {

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Handled on a new thread. handleSignInResult reports success itself, so this
                    // thread only reports failures.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    int errorCode = handleSignInResult(task);

                    // 0 indicates success, anything else is an error code

                    if (errorCode != GoogleSignInStatusCodes.SUCCESS)
                        onLoginComplete(false, false, null);
                }
            }).start();
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success it stores the account, tells
     * native code, and returns SUCCESS (0). On failure it returns the status code without telling
     * native code, so each caller decides whether to retry interactively or report the failure.
     */
    private int handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mGoogleAccount = account;

            Log.v(TAG, "google sign-in succeeded");
            onLoginComplete(true, false, null);

        } catch (ApiException e) {
            int code = e.getStatusCode();
            Log.w(TAG, "signInResult:failed code=" + code);
            return code;
        }
        return GoogleSignInStatusCodes.SUCCESS;
    }

    // ConsumeResponseListener

    @Override
    public void onConsumeResponse(int responseCode, String outToken) {
        // Only logs the result; consuming is what lets the same consumable SKU be bought again.
        if (responseCode == BillingResponse.OK) {
            Log.v(TAG, "onConsumeResponse: OK");
        } else {
            Log.e(TAG, "onConsumeResponse error: " + responseCode);
        }
    }

    /**
     * Runs on a background thread. For each purchase it validates the receipt with PlayFab, then
     * requests consumption, then unlocks the container if needed. onPurchaseComplete is called
     * once per purchase, so a list of two purchases gives native code two results. Consumption is
     * requested before the unlock, so the unlock result has no effect on it.
     */
    private void completePurchaseWithPlayFab(final List<Purchase> purchases, final boolean isContainer)
    {
        // Captured because inside the Runnable, "this" is not the ConsumeResponseListener.
        final ConsumeResponseListener listener = this;

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Log.v(TAG, "PopKartsActivity.completePurchaseWithPlayFab");

                for (Purchase purchase : purchases) {

                    ValidateGooglePlayPurchaseRequest request = new ValidateGooglePlayPurchaseRequest();
                    request.Signature = purchase.getSignature();
                    request.ReceiptJson = purchase.getOriginalJson();

                    // Sends the receipt JSON and signature exactly as Google Play returned them,
                    // so PlayFab can check the signature.
                    PlayFabResult<ValidateGooglePlayPurchaseResult> result = PlayFabClientAPI.ValidateGooglePlayPurchase(request);

                    if (result.Error == null) {
                        Log.v(TAG, "ValidateGooglePlayPurchaseResult succeeded");

                        mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);

                        if (isContainer){
                            UnlockContainerItemRequest unlockRequest = new UnlockContainerItemRequest();
                            // The Play SKU is used as the PlayFab container item ID, so for
                            // container purchases the two IDs must be the same.
                            unlockRequest.ContainerItemId = purchase.getSku();

                            PlayFabResult<UnlockContainerItemResult> unlockResult = PlayFabClientAPI.UnlockContainerItem(unlockRequest);

                            if (unlockResult.Error == null) {
                                Log.v(TAG, "UnlockContainerItemResult succeeded");

                                onPurchaseComplete(true);
                            }
                            else {
                                Log.e(TAG, "UnlockContainerItemResult error: " + unlockResult.Error.errorMessage);
                                onPurchaseComplete(false);
                            }
                        }
                        else {
                            onPurchaseComplete(true);
                        }
                    }
                    else {
                        Log.e(TAG, "ValidateGooglePlayPurchaseResult error: " + result.Error.errorMessage);
                        onPurchaseComplete(false);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {
        // OK with a list, and ITEM_ALREADY_OWNED, both go through PlayFab validation with the
        // container flag saved at launch. A user cancel and every other code report a failed
        // purchase.
        Log.v(TAG, "PopKartsActivity.onPurchasesUpdated");

        // purchase success
        if (responseCode == BillingResponse.OK && purchases != null) {
            completePurchaseWithPlayFab(purchases, purchaseIsContainer);
        }
        else if (responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
            // Item is already owned.
            completePurchaseWithPlayFab(purchases, purchaseIsContainer);
        }
        else if (responseCode == BillingResponse.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.e(TAG, "onPurchasesUpdated error: USER_CANCELED");
            onPurchaseComplete(false);
        }
        else {
            // Handle any other error codes
            Log.e(TAG, "onPurchasesUpdated error: " + responseCode);
            onPurchaseComplete(false);
        }
    }

    /// Facebook

    // Keep the activity in immersive full-screen mode when it regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // IMMERSIVE_STICKY lets the user swipe the system bars in for a moment. The LAYOUT flags
        // keep the content laid out as if the bars were hidden, so the native surface does not
        // resize. The flags are set again each time focus returns.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    /**
     * Registers the Facebook callbacks only on the first call, so repeated calls do not stack
     * handlers. If the cached token is still valid, success is reported at once. Otherwise it
     * starts a read-permission login, and the result returns through onActivityResult, then the
     * callback manager, then these callbacks. None of these steps reaches PlayFab; that is the job
     * of loginToPlayFabWithFacebook.
     */
    void loginToFacebook()
    {
        if (mCallbackManager == null) {

            mCallbackManager = CallbackManager.Factory.create();

            // Register callback
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            Log.v(TAG, "FacebookCallback: login success");

                            mAccessToken = loginResult.getAccessToken();
                            onLoginComplete(true, false, null);
                        }

                        @Override
                        public void onCancel() {
                            Log.v(TAG, "FacebookCallback: login cancel");
                            onLoginComplete(false, false, null);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(TAG, "FacebookCallback: login error");
                            onLoginComplete(false, false, null);
                        }
                    });
        }

        // Overwrites any token from an earlier login with the SDK's current cached token, which
        // may be null.
        mAccessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = mAccessToken != null && !mAccessToken.isExpired();

        if (isLoggedIn) {
            Log.v(TAG, "loginToFacebook: already logged in");
            onLoginComplete(true, false, null);
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(
                    this, Arrays.asList("public_profile"));
        }
    }

    /// Google

    void loginToGoogle()
    {
        // Requests a server auth code for this client ID, so PlayFab can exchange it on the
        // server. A successful silent sign-in is handled at once, and a silent task that finished
        // without success is reported as a failure. For a pending task: if it later fails with
        // SIGN_IN_REQUIRED, the failure listener stays silent, the complete listener gets that
        // code from handleSignInResult, and interactive sign-in starts with RC_SIGN_IN.
        String serverClientID = getString(R.string.server_client_id);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(serverClientID)
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Task<GoogleSignInAccount> silentSignIn = mGoogleSignInClient.silentSignIn();

        // Sign-in worked silently
        if (silentSignIn.isSuccessful()) {
            int signinResult = handleSignInResult(silentSignIn);

            if (signinResult != GoogleSignInStatusCodes.SUCCESS) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }
        else {
            // isSuccessful was false, so a task that is complete but not canceled here has failed.
            if (silentSignIn.isCanceled()) {
                onLoginComplete(false, false, null);
            }
            else if (silentSignIn.isComplete()) {
                onLoginComplete(false, false, null);
            }
            else {
                silentSignIn.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        if (e instanceof ApiException) {

                            ApiException ae = (ApiException) e;
                            // SIGN_IN_REQUIRED is not reported because the complete listener goes
                            // on to interactive sign-in for it.
                            if (ae.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                                // ignore this error
                                return;
                            }
                        }

                        onLoginComplete(false, false, null);
                    }
                });
                // Task complete listeners also run for failed tasks, so interactive sign-in
                // follows any silent failure that reaches here.
                silentSignIn.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(final Task<GoogleSignInAccount> task) {

                        // Moves result handling off the main thread, where Task listeners are
                        // delivered by default.
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                int signinResult = handleSignInResult(task);

                                if (signinResult != GoogleSignInStatusCodes.SUCCESS) {
                                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                    startActivityForResult(signInIntent, RC_SIGN_IN);
                                }
                            }
                        }).start();
                    }
                });
            }
        }
    }

    /// PlayFab

    void loginAsGuest()
    {
        // Exists so callers can start a guest login without meeting loginAsGuestPlayFab's
        // background-thread requirement themselves.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                loginAsGuestPlayFab();
            }
        }).start();
    }

    /**
     * Reads mAccessToken, so it requires a successful loginToFacebook first. The link path
     * attaches the Facebook account to the player already logged in to PlayFab, sets ForceLink,
     * and reports no player ID. The login path creates a player if none exists and reports the
     * PlayFab ID and whether the player is new.
     */
    public void loginToPlayFabWithFacebook(boolean linkAccount)
    {
        Log.v(TAG, "PopKartsActivity.loginToPlayFabWithFacebook");

        if (linkAccount) {

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    LinkFacebookAccountRequest request = new LinkFacebookAccountRequest();
                    request.AccessToken = mAccessToken.getToken();
                    request.ForceLink = true;

                    PlayFabResult<LinkFacebookAccountResult> result = PlayFabClientAPI.LinkFacebookAccount(request);

                    if (result.Error == null) {
                        Log.v(TAG, "LinkFacebookAccount succeeded");
                        onLoginComplete(true, false, null);
                    }
                    else {
                        Log.e(TAG, "LinkFacebookAccount error: " + result.Error.errorMessage);
                        onLoginComplete(false, false, null);
                    }
                }
            }).start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    LoginWithFacebookRequest request = new LoginWithFacebookRequest();
                    request.TitleId = TitleId;
                    request.CreateAccount = true;
                    request.AccessToken = mAccessToken.getToken();

                    loginResult = PlayFabClientAPI.LoginWithFacebook(request);

                    if (loginResult.Error == null) {
                        Log.v(TAG, "Playfab login successful? player id = " + loginResult.Result.PlayFabId);
                        onLoginComplete(true, loginResult.Result.NewlyCreated, loginResult.Result.PlayFabId);
                    }
                    else {
                        Log.e(TAG, "PlayFab login error: " + loginResult.Error.errorMessage);
                        onLoginComplete(false, false, null);
                    }
                }
            }).start();
        }
    }

    // Login with Google.  We can pass the auth code directly to playfab

    public void loginToPlayFabWithGoogle(boolean linkAccount)
    {
        // Reads mGoogleAccount, so it requires a successful Google sign-in first. The server auth
        // code comes from the requestServerAuthCode option set in loginToGoogle. The link and
        // login paths mirror the Facebook version: link reports no ID, and login reports the
        // player ID and the new-player flag.
        Log.v(TAG, "PopKartsActivity.loginToPlayFabWithGoogle");

        if (linkAccount) {

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    LinkGoogleAccountRequest request = new LinkGoogleAccountRequest();
                    request.ServerAuthCode = mGoogleAccount.getServerAuthCode();
                    request.ForceLink = true;

                    PlayFabResult<LinkGoogleAccountResult> result = PlayFabClientAPI.LinkGoogleAccount(request);

                    if (result.Error == null) {
                        Log.v(TAG, "LinkGoogleAccount succeeded");
                        onLoginComplete(true, false, null);
                    }
                    else {
                        Log.e(TAG, "LinkGoogleAccount error: " + result.Error.errorMessage);
                        onLoginComplete(false, false, null);
                    }
                }
            }).start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    LoginWithGoogleAccountRequest request = new LoginWithGoogleAccountRequest();
                    request.TitleId = TitleId;
                    request.CreateAccount = true;
                    request.ServerAuthCode = mGoogleAccount.getServerAuthCode();

                    loginResult = PlayFabClientAPI.LoginWithGoogleAccount(request);
                    if (loginResult.Error == null) {
                        Log.v(TAG, "Google login successful? player id = " + loginResult.Result.PlayFabId);
                        onLoginComplete(true, loginResult.Result.NewlyCreated, loginResult.Result.PlayFabId);
                    }
                    else {
                        Log.e(TAG, "PlayFab login error: " + loginResult.Error.errorMessage);
                        onLoginComplete(false, false, null);
                    }
                }
            }).start();
        }
    }

    // WARNING:  this must called from a background thread!
    public boolean loginAsGuestPlayFab()
    {
        // Uses the device's ANDROID_ID as the custom ID with CreateAccount set, so the same ID
        // always maps to the same PlayFab player, and the first login creates that player. It
        // blocks on the network call, reports through onLoginComplete, and also returns the same
        // success flag.
        Log.v(TAG, "PopKartsActivity.loginAsGuestPlayFab");

        LoginWithCustomIDRequest request = new LoginWithCustomIDRequest();
        request.TitleId = TitleId;
        request.CreateAccount = true;
        request.CustomId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        loginResult = PlayFabClientAPI.LoginWithCustomID(request);

        if (loginResult.Error == null) {
            String playerId = loginResult.Result.PlayFabId;
            Log.v(TAG, "Login successful? player id = " + playerId);
            onLoginComplete(true, loginResult.Result.NewlyCreated, playerId);
            return true;
        }
        else
        {
            Log.e(TAG, "PlayFab login error: " + loginResult.Error.errorMessage);
            onLoginComplete(false, false, null);
            return false;
        }
    }

    public String getUserData()
    {
        // Blocks on PlayFab like the login call, so it needs a background thread. Only the single
        // "Data" key is read. It returns null for an error or a missing key, so a player with no
        // saved data and a failed request look the same to the caller.
        Log.v(TAG, "PopKartsActivity.getUserData");

        GetUserDataRequest request = new GetUserDataRequest();
        request.Keys = new ArrayList<>();
        request.Keys.add("Data");
        PlayFabResult<GetUserDataResult> result = PlayFabClientAPI.GetUserData(request);

        String json = null;

        if (result.Error != null)
            Log.e(TAG, "PlayFab GetUserData error: " + result.Error.errorMessage);
        else if (result.Result.Data.containsKey("Data"))
            json = result.Result.Data.get("Data").Value;

        return json;
    }

    public String getUserReadOnlyData(String key)
    {
        // Same blocking call and null rules as getUserData, but it reads any one key from the
        // player's read-only data.
        Log.v(TAG, "PopKartsActivity.getUserReadOnlyData, key = " + key);

        GetUserDataRequest request = new GetUserDataRequest();
        request.Keys = new ArrayList<>();
        request.Keys.add(key);
        PlayFabResult<GetUserDataResult> result = PlayFabClientAPI.GetUserReadOnlyData(request);

        String json = null;

        if (result.Error != null)
            Log.e(TAG, "PlayFab GetUserData error: " + result.Error.errorMessage);
        else if (result.Result.Data.containsKey(key))
            json = result.Result.Data.get(key).Value;

        return json;
    }

    public void updateUserData(String json)
    {
        // Writes the whole JSON string under the "Data" key that getUserData reads, replacing the
        // previous value. Errors are only logged; the caller gets no result.
        Log.v(TAG, "PopKartsActivity.updateUserData");

        UpdateUserDataRequest request = new UpdateUserDataRequest();
        request.Data = new HashMap<>();
        request.Data.put("Data", json);
        PlayFabResult<UpdateUserDataResult> result = PlayFabClientAPI.UpdateUserData(request);

        if (result.Error != null)
            Log.v(TAG, "PlayFab UpdateUserData error: " + result.Error.errorMessage);
    }

    public String executeCloudScript(String functionName, String functionParameter)
    {
        // Blocks on PlayFab. It returns the function's result as JSON, or null when there is no
        // result, an error, or a null return value.
        Log.v(TAG, "PopKartsActivity.executeCloudScript " + functionName);

        ExecuteCloudScriptRequest request = new ExecuteCloudScriptRequest();
        request.FunctionName = functionName;

        // Length must be over 1, so null, "" or a single character sends no parameter, while "{}"
        // is parsed into an empty object. Text that is not a JSON object makes getAsJsonObject
        // throw.
        if (functionParameter != null && functionParameter.length() > 1)
            request.FunctionParameter = parser.parse(functionParameter).getAsJsonObject();
        request.RevisionSelection = cloudScriptRevisionSelection;
        request.SpecificRevision = cloudScriptRevision;

        PlayFabResult<ExecuteCloudScriptResult> result = PlayFabClientAPI.ExecuteCloudScript(request);

        // Checked before reading the logs, because the logs come from result.Result.
        if (result.Result == null) {
            Log.e(TAG, "PlayFab ExecuteCloudScript ExecuteCloudScriptResult.Result is null");
            return null;
        }

        // Script log lines are echoed before the error check, so they show in the device log even
        // for a failed run.
        for (LogStatement statement : result.Result.Logs)
            Log.v(TAG, statement.Message);

        if (result.Error != null) {
            Log.e(TAG, "PlayFab ExecuteCloudScript error: " + result.Error.errorMessage);
            return null;
        }

        String json = gson.toJson(result.Result.FunctionResult);

        // Gson writes a null FunctionResult as the text "null". This maps it back to Java null, so
        // native code sees one form for "no value".
        if ("null".equals(json))
            return null;

        return json;
    }

    /// Audio

    public AudioTrack createAudioTrack(int sampleRate)
    {
        // Builds a streaming stereo 16-bit PCM track on the music stream at the given rate, so
        // each frame is 4 bytes. The buffer is the smallest size the platform reports for these
        // settings. For a rate the platform cannot handle, getMinBufferSize returns a negative
        // error code instead of a size. The caller must write samples and call play.
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int streamType = AudioManager.STREAM_MUSIC;
        int mode = AudioTrack.MODE_STREAM;
        int bufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, audioFormat);
        return new AudioTrack(
                streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
    }
}
