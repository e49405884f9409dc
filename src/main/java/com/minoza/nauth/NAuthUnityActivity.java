/*
 * Bridges a Unity game to Google Sign-In, Google Play Games achievements, Facebook login and
 * app-event logging, and Android runtime permissions, all hosted in the activity that runs the
 * Unity player. Each public entry point stores the caller's callback ID in a static field, starts
 * an SDK operation, and later reports back through UnitySenderMessage.SendUnityMessage under an
 * operation name, with a JSON payload, an error code plus message, or nothing extra on plain
 * success. Flows that need UI start an activity for result, and onActivityResult hands every
 * returned result to the Google, Facebook and Play Games handlers, each of which filters by
 * request code. InitNAuth must run first because it creates the sign-in clients; until then each
 * login entry replies with an error saying the client is null. Achievement calls additionally need
 * a finished GooglePlayGameLogin, which creates the achievements client and sets the signed-in
 * flag they check.
 */
package com.minoza.nauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.LoginStatusCallback;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class NAuthUnityActivity extends UnityPlayerActivity {

    private static final String SIGN_METHOD = "SIGN_METHOD";
    private static final String SIGN_IN 	= "SIGN_IN";
    private static final String SIGN_OUT 	= "SIGN_OUT";
    private static final String SIGN_REVOKE = "SIGN_REVOKE";

    private static String strSignMethod = SIGN_IN;
    /**
     * Written by SetNativeEventReceiver and reset to -1 in onCreate; no other code in this class
     * reads it.
     */
    private static Integer mNativeCallbackID = -1;

    // Google
    private GoogleSignInClient mGoogleAuthClient = null;
    /**
     * Filled by a successful silent sign-in or by GoogleSignResult, and cleared by sign-out,
     * revoke and the start of an interactive sign-in; GetGoogleIDToken reads it.
     */
    private GoogleSignInAccount mGoogleAuthAccount = null;
    /**
     * Shared by Google and Facebook login, logout and revoke. Only the latest ID is kept, so an
     * async result that completes after another such call is reported with the newer ID.
     */
    private static int mLoginCallbackID = -1;

    /**
     * Static and empty until GoogleAppIdTask finishes; it becomes null if that lookup failed, and
     * GoogleAuthInit only starts a lookup while it still equals the empty string.
     */
    private static String strGoogleADID = "";

    // Facebook
    private CallbackManager mFacebookCallbackManager;
    /**
     * Set from a silent status check or a login result and read by SendFacebookSignInCallback and
     * GetFacebookIDToken.
     */
    private AccessToken mFacebookAccessToken;
    /**
     * Points at this activity from onCreate on, so the runnable posted in SetFBActiveAPP can hand
     * it to the Facebook lifecycle tracker.
     */
    private NAuthUnityActivity currentActivity;

    // Achievement
    private GoogleSignInClient mGooglePlayGameAuthClient = null;
    /**
     * Play Games account, kept separate from mGoogleAuthAccount because it comes from a client
     * built with the games sign-in options.
     */
    private GoogleSignInAccount mGooglePlayGameAuthAccount = null;
    /**
     * Shared by every Play Games call (login, logout, achievements UI, increment, set steps); each
     * call overwrites it before starting its own async work.
     */
    private static int mGPGCallbackID = -1;

    // Permission
    private static int mPermissionCallbackID = -1;

    /**
     * Set together with IsSignedGooglePlayService in SendGooglePlayGameSignInCallback and cleared
     * together with it on Play Games logout; the achievement methods refuse to run unless both are
     * set.
     */
    private AchievementsClient mAchievementsClient = null;
    private boolean IsSignedGooglePlayService = false;	// use google play game service

    /**
     * Request codes passed to startActivityForResult; onActivityResult routes 9001 to
     * GoogleSignResult, and GooglePlayGameResult acts on 9002 (sign-in) and 9003 (achievements
     * screen).
     */
    private final static int RC_SIGN_IN = 9001;
    private final static int RC_PLAYGAME_SIGN_IN 		= 9002;
    private final static int RC_PLAYGAME_ACHIEVEMENT 	= 9003;
    private final static int RC_PLAYGAME_LEADERBOARD 	= 9004;
    private final static int RC_PLAYGAME_RECORDING 	    = 9005;

    /**
     * IDs known to be unlocked, filled by CheckmCompletedAchievementList and by standard unlocks;
     * IncrementAchievement and SetAchievementStep reply with an error, without contacting the
     * server, for any ID already in it.
     */
    private ArrayList<String> mCompletedAchievementList = null;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int RC_PERMISSIONS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Util.LogD("NAuthUnityActivity : onCreate");

        // Static fields keep their values across activity instances in the same process, so every
        // field, static ones included, is reset here to give each new activity a clean state.
        super.onCreate(savedInstanceState);

        mGoogleAuthClient 				= null;
        mGoogleAuthAccount				= null;
        mGooglePlayGameAuthClient		= null;
        mGooglePlayGameAuthAccount		= null;
        mAchievementsClient 			= null;
        strGoogleADID 					= "";
        IsSignedGooglePlayService		= false;
        // Created here, so the achievement methods can use the list without a null check after
        // onCreate.
        mCompletedAchievementList		= new ArrayList<String>();

        mFacebookCallbackManager		= null;
        mFacebookAccessToken			= null;
        currentActivity 				= this;

        mNativeCallbackID		= -1;
        mLoginCallbackID 		= -1;
        mGPGCallbackID 		    = -1;
        mPermissionCallbackID   = -1;
    }

    @Override
    protected void onDestroy() {

        // Tears down the Unity player's views and stops it before the base activity is destroyed.
        this.mUnityPlayer.removeAllViews();
        this.mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Util.LogD("NAuthUnityActivity : onActivityResult : requestCode: " + requestCode + " resultCode: " + resultCode);

        // Every result goes to all handlers below; each one ignores request codes it did not
        // start, so adding a new flow only needs its own code and check.
        super.onActivityResult(requestCode, resultCode, data);

        if (mGoogleAuthClient != null) {
            // The request-code test is repeated inside GoogleSignResult, which returns early for
            // any other code.
            if (requestCode == RC_SIGN_IN) GoogleSignResult(requestCode, resultCode, data);
        }

        if (mFacebookCallbackManager != null) {
            // The Facebook SDK picks out its own login result here; without this call the callback
            // registered in FacebookSignInInteractive would never fire.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (mGooglePlayGameAuthClient != null) {
            // Play Games sign-in and achievements-screen results both pass through here and are
            // told apart inside GooglePlayGameResult.
            GooglePlayGameResult(requestCode, resultCode, data);
        }
    }

    public void SetNativeEventReceiver(Integer id) {

        mNativeCallbackID = id;
    }

    //
    // Init NAuth
    //

    public void InitNAuth(String platforms, boolean enable) {

        // platforms must not be null. Matching is a case-insensitive substring test, so
        // "Google,Facebook" initializes both, "GooglePlay" still counts as Google, and a repeated
        // name runs its init again.
        Util.SetLogEnable(enable);

        String[] providers = platforms.split(",");

        // split drops trailing empty strings, so only an input made of commas such as ",," gives
        // zero entries; an empty string gives one empty entry that matches neither provider.
        if (providers.length <= 0) {

            Util.LogD("NAuth : Init: strProviders is null");

            return;
        }

        for (String provider : providers) {

            if (provider.toLowerCase().contains("google")) GoogleAuthInit();
            // Passes enable both as the debug flag for the Facebook SDK and to request SDK
            // activation.
            if (provider.toLowerCase().contains("facebook")) FacebookAuthInit(true, enable);
        }
    }

    //
    // Google
    //

    public void GoogleAuthInit() {

        // The sign-in client is built only once; later calls keep the existing client and account
        // and go straight on to the Play services part.
        if (mGoogleAuthClient == null) {

            // Configure sign-in to request the user's ID token and email address.

            final String default_web_client_id = Util.GetString(this, "default_web_client_id");
            Util.LogD("NAuthUnityActivity : " + "GoogleAuthInit" + " : " + "default_web_client_id -> " + default_web_client_id);

            // Asks for an ID token issued for the web client ID read from the string resource,
            // plus the email address, both of which SendGoogleSignInCallback later puts into its
            // JSON.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(default_web_client_id)
                    .requestEmail()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleAuthClient = GoogleSignIn.getClient(this, gso);

            mGoogleAuthAccount = null;

        }
        else Util.LogD("NAuthUnityActivity : " + "GoogleAuthInit" + " : " + "mGoogleAuthClient is already");

        // The Play Games client and the advertising-ID lookup both need Google Play services;
        // without it, Google login still works but every Play Games call reports a null client.
        if(IsGooglePlayServiceAvailable(getApplicationContext()))
        {
            if (mGooglePlayGameAuthClient == null) {

                mGooglePlayGameAuthClient = GoogleSignIn.getClient(
                        this,
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

                mGooglePlayGameAuthAccount = null;
                mAchievementsClient 	   = null;

                IsSignedGooglePlayService = false;
            }
            else Util.LogD("NAuthUnityActivity : " + "GoogleAuthInit" + " : " + "mGooglePlayGameAuthClient is already");

            // Starts the lookup only while no result has arrived; after a failure the field is
            // null, which no longer equals the empty string, so no new lookup is started.
            if("".equals(strGoogleADID))
            {
                GoogleAppIdTask task = new GoogleAppIdTask(getApplicationContext());
                // Despite its name, executeSync queues the task on the thread pool and returns at
                // once, so GetGoogleADID can still return "" right after this.
                task.executeSync();
            }
        }
        else Util.LogD("NAuthUnityActivity : " + "GoogleAuthInit" + " : " + "Is not Supported is GooglePlayService");
    }

    /**
     * With silently true, the cached account is tried first and the picker is shown only if that
     * fails; with false, the picker is always shown. Either way the answer arrives later under
     * "GoogleLogin".
     */
    public void GoogleLogin(int callbackID, boolean silently) {

        Util.LogD("NAuthUnityActivity : " + "GoogleLogin" +" : callbackID: "+ callbackID  + ", bSilently: " + silently);

        mLoginCallbackID = callbackID;

        if (mGoogleAuthClient != null) {

            if (silently) GoogleSignInSilently();
            else GoogleSignInInteractive();
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "GoogleLogin" + " : " + "mGoogleAuthClient is null");

            // Replies at once with code 100 when InitNAuth has not created the client, for example
            // when "google" was missing from its provider list.
            UnitySenderMessage.SendUnityMessage("GoogleLogin", mLoginCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    public void GoogleLogout(int callbackID) {

        Util.LogD("NAuthUnityActivity : " + "GoogleLogout" + " : " +"callbackID: "+ callbackID);

        mLoginCallbackID = callbackID;

        if (mGoogleAuthClient != null)
        {
            // The reply is sent once sign-out completes, whether or not the task succeeded,
            // because the listener never checks task status.
            mGoogleAuthClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            mGoogleAuthAccount = null;
                            UnitySenderMessage.SendUnityMessage("GoogleLogout", mLoginCallbackID);
                        }
                    });
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "GoogleLogout" + " : " + "mGoogleAuthClient is null");

            UnitySenderMessage.SendUnityMessage("GoogleLogout", mLoginCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    public void GoogleSignRevoke(int callbackID) {

        Util.LogD("NAuthUnityActivity : " + "GoogleSignRevoke" + " : " + "callbackID: "+ callbackID);

        mLoginCallbackID = callbackID;

        if (mGoogleAuthClient != null) {

            // Revoking also drops the granted scopes; as with logout, the reply is sent on
            // completion without checking task status.
            mGoogleAuthClient.revokeAccess()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            mGoogleAuthAccount = null;
                            UnitySenderMessage.SendUnityMessage("GoogleSignRevoke", mLoginCallbackID);
                        }
                    });
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "GoogleSignRevoke" + " : " + "mGoogleAuthClient is null");

            UnitySenderMessage.SendUnityMessage("GoogleSignRevoke", mLoginCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    private void GoogleSignInSilently() {

        // The listener is tied to this activity, so it is not called once the activity has
        // stopped.
        mGoogleAuthClient.silentSignIn()
                .addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                        if (task.isSuccessful()) {

                            Util.LogD("NAuthUnityActivity : " + "GoogleSignInSilently" + " : " + "Success!");

                            mGoogleAuthAccount = task.getResult();

                            SendGoogleSignInCallback();
                        }
                        else
                        {
                            Util.LogD("NAuthUnityActivity : " + "GoogleSignInSilently" + " : " + "Failed!");

                            // A failed silent attempt falls back to the interactive flow, so a
                            // "silent" login can still end up showing the account picker.
                            GoogleSignInInteractive();
                        }
                    }
                });
    }

    private void GoogleSignInInteractive() {

        Util.LogD("NAuthUnityActivity : " + "GoogleSignInInteractive");

        // Clears the client's cached sign-in first, and only once that finishes starts the sign-in
        // intent; the result comes back through onActivityResult with RC_SIGN_IN.
        mGoogleAuthClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mGoogleAuthAccount = null;
                        Intent intent = mGoogleAuthClient.getSignInIntent();
                        startActivityForResult(intent, RC_SIGN_IN);
                    }
                });
    }

    /**
     * Sends {"provider":"google","id","email","id_token"} on success. A null account produces
     * error code 100, and a JSONException returns without sending any reply.
     */
    private void SendGoogleSignInCallback()
    {
        if (mGoogleAuthAccount != null) {

            JSONObject obj = new JSONObject();

            try {
                obj.put("provider", "google");
                obj.put("id", mGoogleAuthAccount.getId());
                obj.put("email", mGoogleAuthAccount.getEmail());
                obj.put("id_token", mGoogleAuthAccount.getIdToken());
            } catch (JSONException e) {
                Util.LogD("NAuthUnityActivity: SendGoogleSignInCallback : JSONException: " + e.getMessage());
                return;
            }

            UnitySenderMessage.SendUnityMessage("GoogleLogin", mLoginCallbackID, obj);
        }
        else
        {
            UnitySenderMessage.SendUnityMessage("GoogleLogin", mLoginCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    /**
     * Returns "" when no account is stored or the stored account reports itself expired; the log
     * treats both a null and an empty token as no token.
     */
    public String GetGoogleIDToken()
    {
        String strIDToken = "";

        if(mGoogleAuthAccount  == null) Util.LogD("NAuthUnityActivity : GetGoogleIDToken : mGoogleAuthAccount is null");
        else
        {
            if(!mGoogleAuthAccount.isExpired()) strIDToken = mGoogleAuthAccount.getIdToken();
            else Util.LogD("NAuthUnityActivity : GetGoogleIDToken : mGoogleAuthAccount isExpired");
        }

        Util.LogD("NAuthUnityActivity : GetGoogleIDToken : hasToken: " + (strIDToken != null && !strIDToken.isEmpty()));

        return strIDToken;
    }

    /**
     * Turns the intent returned by the account picker into an account; cancellation or failure is
     * reported under "GoogleLogin" with the status code from the ApiException.
     */
    public void GoogleSignResult(int requestCode, int resultCode, Intent data)
    {
        if(mGoogleAuthClient == null || requestCode != RC_SIGN_IN) return;

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try
        {
            // getResult(ApiException.class) throws instead of returning when the sign-in task
            // failed, which sends control to the catch block below.
            mGoogleAuthAccount = task.getResult(ApiException.class);
            SendGoogleSignInCallback();
        }
        catch (ApiException e)
        {
            Util.LogD("NAuthUnityActivity : onActivityResult : Google sign in failed -> " + e);

            UnitySenderMessage.SendUnityMessage("GoogleLogin", mLoginCallbackID, e.getStatusCode(), e.getMessage());
        }
    }

    //
    // GooglePlayGame
    //

    public void GooglePlayGameLogin(int callbackID)
    {
        Util.LogD("NAuthUnityActivity : " + "GooglePlayGameLogin" +" : callbackID: "+ callbackID);

        mGPGCallbackID = callbackID;

        if (mGooglePlayGameAuthClient != null)
        {
            GooglePlayGameSignInSilently();
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "GooglePlayGameLogin" + " : " + "mGoogleAuthClient is null");

            // Code 100 here means InitNAuth never created the Play Games client, which also
            // happens when Play services were unavailable at init.
            UnitySenderMessage.SendUnityMessage("GooglePlayGameLogin", mGPGCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    public void GooglePlayGameLogout(int callbackID)
    {
        Util.LogD("NAuthUnityActivity : " + "GooglePlayGameLogout" + " : " + "callbackID: "+ callbackID);

        mGPGCallbackID = callbackID;

        if (mGooglePlayGameAuthClient != null)
        {
            // On completion the account, achievements client and flag are cleared together, so
            // every achievement call then fails its precondition checks until the next login.
            mGooglePlayGameAuthClient.signOut().addOnCompleteListener(
                    this,
                    new OnCompleteListener<Void>() {

                        // Called once sign-out is complete.
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            mGooglePlayGameAuthAccount = null;
                            mAchievementsClient 	   = null;

                            IsSignedGooglePlayService = false;
                            UnitySenderMessage.SendUnityMessage("GooglePlayGameLogout", mGPGCallbackID);
                        }
                    });
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "GooglePlayGameLogout" + " : " + "mGoogleAuthClient is null");

            UnitySenderMessage.SendUnityMessage("GooglePlayGameLogout", mGPGCallbackID, 100, "mGoogleAuthClient is null");
        }
    }

    private void GooglePlayGameSignInSilently() {

        // On success the account is kept and the achievements client is built; on failure the
        // interactive sign-in screen is opened instead of reporting an error.
        mGooglePlayGameAuthClient.silentSignIn()
                .addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                        if (task.isSuccessful()) {

                            Util.LogD("NAuthUnityActivity : " + "GooglePlayGameSignInSilently" + " : " + "Success!");

                            mGooglePlayGameAuthAccount = task.getResult();
                            SendGooglePlayGameSignInCallback();
                        }
                        else
                        {
                            Util.LogD("NAuthUnityActivity : " + "GooglePlayGameSignInSilently" + " : " + "Failed!");

                            GooglePlayGameSignInInteractive();
                        }
                    }
                });
    }

    private void GooglePlayGameSignInInteractive() {

        Util.LogD("NAuthUnityActivity : " + "GooglePlayGameSignInInteractive");

        // The outcome is handled in GooglePlayGameResult under RC_PLAYGAME_SIGN_IN.
        startActivityForResult(mGooglePlayGameAuthClient.getSignInIntent(), RC_PLAYGAME_SIGN_IN);
    }

    /**
     * Builds the achievements client from the signed-in account and sets the signed-in flag, the
     * two things every achievement method checks, then replies under "GooglePlayGameLogin".
     */
    private void SendGooglePlayGameSignInCallback()
    {
        if (mGooglePlayGameAuthAccount != null) {

            mAchievementsClient = Games.getAchievementsClient(this, mGooglePlayGameAuthAccount);

            // Anchors Play Games pop-ups to the window's root view so they can appear over the
            // Unity player.
            Games.getGamesClient(this, mGooglePlayGameAuthAccount)
                    .setViewForPopups(getWindow().getDecorView());

            IsSignedGooglePlayService = true;
            UnitySenderMessage.SendUnityMessage("GooglePlayGameLogin", mGPGCallbackID);
        }
        else
        {
            IsSignedGooglePlayService = false;
            // A null account clears the flag and replies with code 100.
            UnitySenderMessage.SendUnityMessage("GooglePlayGameLogin", mGPGCallbackID, 100, "mGooglePlayGameAuthClient is null");
        }
    }

    /**
     * Sign-in results are judged by the status inside the intent, so resultCode is ignored there;
     * achievements-screen results are judged only by resultCode.
     */
    public void GooglePlayGameResult(int requestCode, int resultCode, Intent data) {

        if(mGooglePlayGameAuthClient == null) return;

        if ( requestCode == RC_PLAYGAME_SIGN_IN )
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try
            {
                mGooglePlayGameAuthAccount = task.getResult(ApiException.class);
                SendGooglePlayGameSignInCallback();
            }
            catch (ApiException e)
            {
                Util.LogD("NAuthUnityActivity : onActivityResult : Google Play Game sign in failed code = " + e.getStatusCode());
                // Failures here are reported under "GooglePlayGameSignIn", not
                // "GooglePlayGameLogin" like the success path in SendGooglePlayGameSignInCallback.
                UnitySenderMessage.SendUnityMessage("GooglePlayGameSignIn", mGPGCallbackID, e.getStatusCode(), e.getMessage() );
            }
        }
        else if( requestCode == RC_PLAYGAME_ACHIEVEMENT )
        {
            // Any result other than RESULT_OK is reported to Unity as an error
            if (resultCode != Activity.RESULT_OK)
            {
                Util.LogD("NAuthUnityActivity : onActivityResult : Google Play Game showAchievements ErrorCode = " + resultCode);
                // Closing the achievements screen with RESULT_OK sends no reply; any other code is
                // forwarded to Unity as the error code with an empty message.
                UnitySenderMessage.SendUnityMessage("GooglePlayGameSignIn", mGPGCallbackID, resultCode, "");

                // A reconnect-required result then signs out of Play Games through
                // GooglePlayGameLogout, which sets mGPGCallbackID to -1.
                if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                {
                    GooglePlayGameLogout(-1);
                }
            }
        }
    }


    //
    // Facebook
    //

    public void FacebookAuthInit(boolean bSetActiveApp, boolean enable)
    {
        // Each call replaces the CallbackManager and clears the stored token, so callbacks
        // registered on the old manager stop receiving results.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookAccessToken = null;

        if(bSetActiveApp) SetFBActiveAPP(enable);
    }

    /**
     * Same pattern as GoogleLogin but for Facebook, sharing mLoginCallbackID with the Google
     * calls, so only one login of either kind should be outstanding at a time.
     */
    public void FacebookLogin(int callbackID, boolean silently) {

        Util.LogD("NAuthUnityActivity : " + "FacebookLogin" + " : callbackID: "+ callbackID + ", bSilently: " + silently);

        mLoginCallbackID = callbackID;

        if (mFacebookCallbackManager != null) {

            if (silently) FacebookSignInSilently();
            else FacebookSignInInteractive();
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "FacebookLogin" + " : " + "mFacebookCallbackManager is null");

            UnitySenderMessage.SendUnityMessage("FacebookLogin", mLoginCallbackID, 100, "mFacebookCallbackManager is null");
        }
    }

    public void FacebookLogout(int callbackID) {

        Util.LogD("NAuthUnityActivity : " + "FacebookLogout" + " : " +"callbackID: "+ callbackID);

        mLoginCallbackID = callbackID;

        if (mFacebookCallbackManager != null)
        {
            // Logout is synchronous, so the reply is sent immediately; the stored access token is
            // not cleared here.
            LoginManager.getInstance().logOut();
            UnitySenderMessage.SendUnityMessage("FacebookLogout", mLoginCallbackID);
        }
        else
        {
            Util.LogD("NAuthUnityActivity : " + "FacebookLogout" + " : " + "mFacebookCallbackManager is null");

            UnitySenderMessage.SendUnityMessage("FacebookLogout", mLoginCallbackID, 100, "mFacebookCallbackManager is null");
        }
    }

    private void FacebookSignInSilently()
    {
        // Asks the Facebook SDK for an existing login; onCompleted reports the token straight
        // away, while both failure paths fall back to the interactive login.
        LoginManager.getInstance().retrieveLoginStatus(
                this,
                new LoginStatusCallback() {

                    @Override
                    public void onCompleted(AccessToken accessToken) {
                        // User was previously logged in, can log them in directly here.
                        mFacebookAccessToken = accessToken;
                        SendFacebookSignInCallback();
                    }

                    @Override
                    public void onFailure() {
                        // No access token could be retrieved for the user
                        FacebookSignInInteractive();
                    }

                    @Override
                    public void onError(Exception exception) {
                        // An error occurred
                        FacebookSignInInteractive();
                    }
                });
    }

    private void FacebookSignInInteractive()
    {
        // Logs out first so the login dialog starts from no current session.
        LoginManager.getInstance().logOut();

        LoginManager loginManager = LoginManager.getInstance();
        // Requests only the public_profile and email read permissions.
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

        // Callback registration
        loginManager.registerCallback(
                mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Util.LogD("NAuthUnityActivity : FacebookLogin : Login Success");

                        mFacebookAccessToken = loginResult.getAccessToken();
                        SendFacebookSignInCallback();
                    }

                    @Override
                    public void onCancel() {

                        Util.LogD("NAuthUnityActivity : " + "FacebookAuth" + " : "+ "Login Cancel");

                        // A cancelled dialog replies with code 100, while SDK errors below use
                        // code 1 with the exception message.
                        UnitySenderMessage.SendUnityMessage("FacebookLogin", mLoginCallbackID, 100, "FacebookLogin is Cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Util.LogD("NAuthUnityActivity : " + "FacebookAuth" + " : "+ "Login  Error: " + exception.getMessage());

                        UnitySenderMessage.SendUnityMessage("FacebookLogin", mLoginCallbackID, 1, exception.getMessage());
                    }
                });


    }

    /**
     * Sends {"provider":"facebook","id","id_token"}, with the access token string as id_token and
     * no email; a null token gives code 1, and a JSONException returns without any reply.
     */
    private void SendFacebookSignInCallback()
    {
        if(mFacebookAccessToken != null){

            JSONObject obj = new JSONObject();

            try {
                obj.put("provider", "facebook");
                obj.put("id", mFacebookAccessToken.getUserId());
                obj.put("id_token", mFacebookAccessToken.getToken());
            } catch (JSONException e) {

                Util.LogD("NAuthUnityActivity: SendFacebookSignInCallback : JSONException: "+ e.getMessage());
                return;
            }

            UnitySenderMessage.SendUnityMessage("FacebookLogin", mLoginCallbackID, obj);
        }
        else
        {
            UnitySenderMessage.SendUnityMessage("FacebookLogin", mLoginCallbackID, 1, "mFacebookAccessToken is null");
        }
    }

    /**
     * Returns "" when no token is stored or it reports itself expired, otherwise the access token
     * string.
     */
    public String GetFacebookIDToken()
    {
        String strIDToken = "";

        if(mFacebookAccessToken  == null) Util.LogD("NAuthUnityActivity : GetFacebookIDToken : mFacebookAccessToken is null");
        else
        {
            if(!mFacebookAccessToken.isExpired()) strIDToken = mFacebookAccessToken.getToken();
            else Util.LogD("NAuthUnityActivity : GetFacebookIDToken : mFacebookAccessToken isExpired");
        }

        Util.LogD("NAuthUnityActivity : GetFacebookIDToken : hasToken: " + (strIDToken != null && !strIDToken.isEmpty()));

        return strIDToken;
    }

    /**
     * Maps the numeric provider to a token getter: 5 gives the Google ID token, 4 the Facebook
     * access token, and any other value "".
     */
    public String GetPlatformIDToken(int iprovider)
    {
        String redata = "";

        if(iprovider == 5) // GOOGLE
        {
            redata = GetGoogleIDToken();
        }
        else if(iprovider == 4) // FACEBOOK
        {
            redata = GetFacebookIDToken();
        }

        return redata;
    }

    /**
     * True only between a successful Play Games sign-in callback and the next Play Games logout or
     * activity creation.
     */
    public boolean IsSignedInPlayGame() { return IsSignedGooglePlayService; }

    /**
     * Clears the list at once and refills it only when the forced server load completes, so for a
     * short time the list is empty and the completed-ID shortcut in the update methods does not
     * apply.
     */
    public void CheckmCompletedAchievementList()
    {
        mCompletedAchievementList.clear();

        if(mGooglePlayGameAuthClient == null) Util.LogD("NAuthUnityActivity : CheckmCompletedAchievementList : mGooglePlayGameAuthClient is null");
        else if(mGooglePlayGameAuthAccount == null) Util.LogD("NAuthUnityActivity : CheckmCompletedAchievementList : mGooglePlayGameAuthAccount is null");
        else if(mAchievementsClient == null) Util.LogD("NAuthUnityActivity : CheckmCompletedAchievementList : mAchievementsClient is null");
        else if(!IsSignedInPlayGame()) Util.LogD("NAuthUnityActivity : CheckmCompletedAchievementList : IsSignedGooglePlayService is false");
        else
        {
            try {
                // load(true) asks for fresh data instead of a cached copy; errors here are only
                // logged and Unity gets no reply.
                mAchievementsClient.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {

                        try {
                            AnnotatedData<AchievementBuffer> result = task.getResult(ApiException.class);
                            if(result != null && result.get() != null) {

                                AchievementBuffer Buffer = result.get();
                                if(Buffer != null) {

                                    for (int i = 0; i < Buffer.getCount(); i++) {

                                        Achievement achievement = Buffer.get(i);
                                        if (achievement != null) {

                                            // Only unlocked achievements are recorded; incremental
                                            // ones still in progress are left out, so they can
                                            // still be updated.
                                            if(achievement.getState() == Achievement.STATE_UNLOCKED)
                                            {
                                                mCompletedAchievementList.add(achievement.getAchievementId());

                                                Util.LogD("NAuthUnityActivity : CheckmCompletedAchievementList : Add Completed Achievement"
                                                        + " : id: " + achievement.getAchievementId());
                                            }

                                        }
                                    }

                                    // Releases the buffer once it has been read.
                                    Buffer.release();
                                }
                            }
                        } catch (ApiException e) {

                            Util.LogD("NAuthUnityActivity : IncrementAchievement : ApiException" + e.getMessage());
                        };
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // showAchievements
    public void ShowAchievements(int callbackID)
    {
        Util.LogD("NAuthUnityActivity : showAchievements");

        mGPGCallbackID = callbackID;

        if(mGooglePlayGameAuthClient == null) { Util.LogD("NAuthUnityActivity : ShowAchievements : mGooglePlayGameAuthClient is null");

            UnitySenderMessage.SendUnityMessage("ShowAchievements", mGPGCallbackID, 1, "mGooglePlayGameAuthClient is null");
        }
        else if(mGooglePlayGameAuthAccount == null) { Util.LogD("NAuthUnityActivity : ShowAchievements : mGooglePlayGameAuthAccount is null");

            UnitySenderMessage.SendUnityMessage("ShowAchievements", mGPGCallbackID, 1, "mGooglePlayGameAuthAccount is null");
        }
        else if(mAchievementsClient == null) { Util.LogD("NAuthUnityActivity : ShowAchievements : mAchievementsClient is null");

            UnitySenderMessage.SendUnityMessage("ShowAchievements", mGPGCallbackID, 1, "mAchievementsClient is null");
        }
        else if(!IsSignedInPlayGame()) { Util.LogD("NAuthUnityActivity : ShowAchievements : IsSignedGooglePlayService is false");

            UnitySenderMessage.SendUnityMessage("ShowAchievements", mGPGCallbackID, 1, "IsSignedGooglePlayService is false");
        }
        else
        {
            try {
                mAchievementsClient.getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {

                                // RC_PLAYGAME_ACHIEVEMENT lets GooglePlayGameResult report a
                                // non-OK close and log out when the result asks for reconnection.
                                startActivityForResult(intent, RC_PLAYGAME_ACHIEVEMENT);
                            }
                        })
                        .addOnFailureListener( new OnFailureListener() {

                            @Override
                            public void onFailure(@NonNull Exception e) {

                                Util.LogD("NAuthUnityActivity : ShowAchievements : Exception: " + e.getMessage());
                                // A failure to get the intent replies with code 1 and the
                                // exception message.
                                UnitySenderMessage.SendUnityMessage("ShowAchievements", mGPGCallbackID, 1, e.getMessage());
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // update Achievement
    public void IncrementAchievement(int callbackID, String achievementID, int value)
    {
        Util.LogD("NAuthUnityActivity : IncrementAchievement ID: " + achievementID + ", Value: " + value);

        if(achievementID == null || achievementID.isEmpty()) return;

        mGPGCallbackID = callbackID;

        if(mGooglePlayGameAuthClient == null) { Util.LogD("NAuthUnityActivity : IncrementAchievement : mGooglePlayGameAuthClient is null");

            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "mGooglePlayGameAuthClient is null");
        }
        else if(mGooglePlayGameAuthAccount == null) { Util.LogD("NAuthUnityActivity : IncrementAchievement : mGooglePlayGameAuthAccount is null");

            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "mGooglePlayGameAuthAccount is null");
        }
        else if(mAchievementsClient == null) { Util.LogD("NAuthUnityActivity : IncrementAchievement : mAchievementsClient is null");

            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "mAchievementsClient is null");
        }
        else if(!IsSignedInPlayGame()) { Util.LogD("NAuthUnityActivity : IncrementAchievement : IsSignedGooglePlayService is false");

            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "IsSignedGooglePlayService is false");
        }
        else if(mCompletedAchievementList != null && mCompletedAchievementList.size() > 0 && mCompletedAchievementList.contains(achievementID))
        {
            Util.LogD("NAuthUnityActivity : IncrementAchievement : Is Completed Achievement");

            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "Is Completed Achievement");
        }
        else
        {
            try {
                // The load confirms the achievement exists and gives its type and state before
                // anything is sent, since standard and incremental achievements need different
                // calls.
                mAchievementsClient.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {

                        try {
                            AnnotatedData<AchievementBuffer> result = task.getResult(ApiException.class);
                            if(result != null && result.get() != null) {

                                AchievementBuffer Buffer = result.get();
                                if(Buffer != null)
                                {
                                    boolean bFindAchievement = false;

                                    for (int i = 0; i < Buffer.getCount(); i++)
                                    {
                                        Achievement achievement = Buffer.get(i);

                                        // Entries that do not match are skipped; the loop stops at
                                        // the first match, so at most one reply is sent from
                                        // inside it.
                                        if (achievement == null || !achievement.getAchievementId().equals(achievementID))
                                        {
                                            continue;
                                        }

                                        Util.LogD("NAuthUnityActivity : IncrementAchievement : Find Achievement : id: " + achievementID);

                                        bFindAchievement = true;

                                        // Already unlocked: nothing to update
                                        if(achievement.getState() == Achievement.STATE_UNLOCKED)
                                        {
                                            Util.LogD("NAuthUnityActivity : IncrementAchievement : Achievement Is STATE_UNLOCKED");
                                        }
                                        else // Unlock or increment the achievement
                                        {
                                            // Example: an incremental achievement at 3 of 10 steps
                                            // with value 2 logs "(3 + 2 / 10)" and asks the server
                                            // to add 2; the new total is computed by the server,
                                            // not here.
                                            if(achievement.getType() == Achievement.TYPE_STANDARD)
                                            {
                                                // Standard achievements are unlocked whatever value
                                                // is, and the ID is recorded locally so later calls
                                                // skip the server round trip.
                                                mAchievementsClient.unlock(achievementID);
                                                mCompletedAchievementList.add(achievementID);
                                            }
                                            else
                                            {
                                                int currentStep = achievement.getCurrentSteps();
                                                int totalStep	= achievement.getTotalSteps();

                                                Util.LogD("NAuthUnityActivity : IncrementAchievement : Find Achievement : id: " + achievementID
                                                        + ", (" + currentStep + " + " + value +  " / "  + totalStep + ")");

                                                mAchievementsClient.increment(achievementID, value);
                                            }
                                        }

                                        // Success is reported as soon as the unlock or increment
                                        // is requested, and also when the achievement was already
                                        // unlocked; the update call's own outcome is not awaited.
                                        UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID);
                                        break;
                                    }

                                    // Replies with code 1 when the loaded set has no achievement
                                    // with this ID.
                                    if(!bFindAchievement)
                                    {
                                        Util.LogD("NAuthUnityActivity : IncrementAchievement : Not Find Achievement");

                                        UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, 1, "Not Find Achievement");
                                    }

                                    Buffer.release();
                                }
                            }
                        } catch (ApiException e) {

                            Util.LogD("NAuthUnityActivity : IncrementAchievement : ApiException" + e.getMessage());
                            // A failed load forwards its status code and message.
                            UnitySenderMessage.SendUnityMessage("IncrementAchievement", mGPGCallbackID, e.getStatusCode(), e.getMessage());
                        };
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like IncrementAchievement, except that incremental achievements are given an absolute
     * step count instead of a delta.
     */
    public void SetAchievementStep(int callbackID, String achievementID, int value)
    {
        Util.LogD("NAuthUnityActivity : SetAchievementStep ID: " + achievementID + ", Value: " + value);

        if(achievementID == null || achievementID.isEmpty()) return;

        mGPGCallbackID = callbackID;

        if(mGooglePlayGameAuthClient == null) { Util.LogD("NAuthUnityActivity : SetAchievementStep : mGooglePlayGameAuthClient is null");

            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "mGooglePlayGameAuthClient is null");
        }
        else if(mGooglePlayGameAuthAccount == null) { Util.LogD("NAuthUnityActivity : SetAchievementStep : mGooglePlayGameAuthAccount is null");

            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "mGooglePlayGameAuthAccount is null");
        }
        else if(mAchievementsClient == null) { Util.LogD("NAuthUnityActivity : SetAchievementStep : mAchievementsClient is null");

            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "mAchievementsClient is null");
        }
        else if(!IsSignedInPlayGame()) { Util.LogD("NAuthUnityActivity : SetAchievementStep : mGooglePlayGameAuthAccount is null");

            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "mGooglePlayGameAuthAccount is null");
        }
        else if(mCompletedAchievementList != null && mCompletedAchievementList.size() > 0 && mCompletedAchievementList.contains(achievementID))
        {
            Util.LogD("NAuthUnityActivity : IncrementAchievement : Is Completed Achievement");

            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "Is Completed Achievement");
        }
        else
        {
            try {
                mAchievementsClient.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {

                        try {
                            AnnotatedData<AchievementBuffer> result = task.getResult(ApiException.class);
                            if(result != null && result.get() != null) {

                                AchievementBuffer Buffer = result.get();
                                if(Buffer != null)
                                {
                                    boolean bFindAchievement = false;

                                    for (int i = 0; i < Buffer.getCount(); ++i)
                                    {
                                        Achievement achievement = Buffer.get(i);

                                        if ( achievement == null || !achievement.getAchievementId().equals(achievementID))
                                        {
                                            continue;
                                        }

                                        Util.LogD("NAuthUnityActivity : SetAchievementStep : Find Achievement : id: " + achievementID);

                                        bFindAchievement = true;

                                        // Already unlocked: nothing to update
                                        if(achievement.getState() == Achievement.STATE_UNLOCKED)
                                        {
                                            Util.LogD("NAuthUnityActivity : SetAchievementStep : Achievement Is STATE_UNLOCKED");
                                        }
                                        else // Unlock the achievement or set its steps
                                        {
                                            if(achievement.getType() == Achievement.TYPE_STANDARD)
                                            {
                                                mAchievementsClient.unlock(achievementID);
                                                mCompletedAchievementList.add(achievementID);
                                            }
                                            else
                                            {
                                                int currentStep = achievement.getCurrentSteps();
                                                int totalStep	= achievement.getTotalSteps();

                                                Util.LogD("NAuthUnityActivity : SetAchievementStep : Find Achievement : id: " + achievementID
                                                        + ", (" + currentStep + " -> " + value +  " / "  + totalStep + ")");

                                                // Example: at 3 of 10 steps with value 7 this logs
                                                // "(3 -> 7 / 10)" and asks the server to set the
                                                // progress to 7.
                                                mAchievementsClient.setSteps(achievementID, value);
                                            }
                                        }

                                        // As in IncrementAchievement, success is reported without
                                        // waiting for the step update itself.
                                        UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID);
                                        break;
                                    }

                                    if(!bFindAchievement)
                                    {
                                        Util.LogD("NAuthUnityActivity : SetAchievementStep : Not Find Achievement");
                                        UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, 1, "Not Find Achievement");
                                    }

                                    Buffer.release();
                                }
                            }
                        } catch (ApiException e) {

                            Util.LogD("NAuthUnityActivity : SetAchievementStep : ApiException" + e.getMessage());
                            UnitySenderMessage.SendUnityMessage("SetAchievementStep", mGPGCallbackID, e.getStatusCode(), e.getMessage());
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns SDK debug output on or off together with logging of app-event activity.
     */
    public void SetFBEnableDebugMode(boolean bNableDebug)
    {
        FacebookSdk.setIsDebugEnabled(bNableDebug);

        if(bNableDebug) FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        else FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /**
     * Reads the app ID from the facebook_app_id string resource and stops if it is empty;
     * initialization and activation run only when the SDK is not yet initialized, so a repeat call
     * only sets the application ID again.
     */
    public void SetFBActiveAPP(boolean enable)
    {
        final String strFacebookAppID = Util.GetString(this, "facebook_app_id");
        Util.LogD("NAuthUnityActivity : " + "FacebookAuthInit" + " : "+"facebook_app_id -> " + strFacebookAppID);

        if(strFacebookAppID.isEmpty())
        {
            Util.LogD("NAuthUnityActivity : " + "SetFBActiveAPP" + " : " + "strFacebookAppID is null");
            return;
        }

        FacebookSdk.setApplicationId(strFacebookAppID);

        if(!FacebookSdk.isInitialized())
        {
            FacebookSdk.sdkInitialize(this);
            // Activation happens right after initialization, since the event logging in
            // FBLogAppEvent and FBLogAppPurchase requires an initialized SDK.
            AppEventsLogger.activateApp(this.getApplication());
            SetFBEnableDebugMode(enable);

            // The SDK is initialized after this activity was created and resumed, so the posted
            // runnable reports those two lifecycle steps to the tracker on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    ActivityLifecycleTracker.onActivityCreated(currentActivity);
                    ActivityLifecycleTracker.onActivityResumed(currentActivity);
                }
            });
        }
    }

    // Log App Event
    public void FBLogAppEvent(String eventName, double valueToSum)
    {
        // Events are dropped, with only a log line, until SetFBActiveAPP has initialized the SDK.
        if(FacebookSdk.isInitialized() == false)
        {
            Util.LogD("NAuthUnityActivity : FBLogAppEvent is failed : isInitialized is false");
            return;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent(eventName, valueToSum);

        Util.LogD("NAuthUnityActivity : FBLogAppEvent: Event: " + eventName + ", value: "+ valueToSum );
    }

    //
    // Purchase Logger
    // logParameters : {Key1 : Value1 , Key2 : Value2 ......}
    //

    public void FBLogAppPurchase(double amount,  String currency, String logParameters)
    {
        if(FacebookSdk.isInitialized() == false)
        {
            Util.LogD("NAuthUnityActivity : FBLogAppPurchase is failed : isInitialized is false");
            return;
        }

        JsonParams params = JsonParams.Parse(logParameters);
        Bundle logParams = new Bundle();
        if(params != null) logParams = params.ConvertBundle();

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // new BigDecimal(double) keeps the exact binary value, so an amount of 0.99 is passed on
        // as 0.9899999999999999911182158029987…; Currency.getInstance throws
        // IllegalArgumentException for a code that is not an ISO 4217 code such as "USD".
        logger.logPurchase(new BigDecimal(amount) , Currency.getInstance(currency), logParams);

        Util.LogD("NAuthUnityActivity : FBLogAppPurchase: Amount: " + amount + ", Currency: "+ currency);
    }

    /**
     * Looks up the advertising ID off the main thread and stores it in the static strGoogleADID
     * once done; as an inner class, it holds a reference to the activity.
     */
    public class GoogleAppIdTask extends AsyncTask<Void, Void, String> {

        protected Context mContext = null;

        public GoogleAppIdTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            String strId = null;

            try {

                // getAdvertisingIdInfo blocks while it contacts Play services, which is why it
                // runs in doInBackground.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                strId = adInfo.getId();

                Util.LogD("NAuthUnityActivity : GoogleAppIdTask:doInBackground : " + strId);

            }
            catch (IllegalStateException e) {  e.getStackTrace();
                Util.LogD("NAuthUnityActivity : GoogleAppIdTask : IllegalStateException: "+ e.getMessage());
            }
            catch (GooglePlayServicesRepairableException e) {  e.getStackTrace();
                Util.LogD("NAuthUnityActivity : GoogleAppIdTask : GooglePlayServicesRepairableException: "+ e.getMessage());
            }
            catch (IOException e) {  e.getStackTrace();
                Util.LogD("NAuthUnityActivity : GoogleAppIdTask : IOException: "+ e.getMessage());
            }
            catch (GooglePlayServicesNotAvailableException e) {  e.getStackTrace();
                Util.LogD("NAuthUnityActivity : GoogleAppIdTask : GooglePlayServicesNotAvailableException: "+ e.getMessage());
            }
            catch (Exception e) {  e.getStackTrace();
                Util.LogD("NAuthUnityActivity : GoogleAppIdTask : Exception: "+ e.getMessage());
            }

            return strId;
        }

        @Override
        protected void onPostExecute(String strId) {

            Util.LogD("NAuthUnityActivity : GoogleAppIdTask:onPostExecute :" + strId);

            // onPostExecute runs on the main thread, so this write does not overlap with
            // GoogleAuthInit's read of the field.
            strGoogleADID = strId;
        }

        /**
         * Queues the task on the shared thread pool and returns immediately instead of waiting for
         * the ID.
         */
        public void executeSync() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Returns "" before the lookup has finished, null if it failed, otherwise the ID string.
     */
    public String GetGoogleADID()
    {
        Util.LogD("NAuthUnityActivity : GetGoogleADID: "+ strGoogleADID);

        return strGoogleADID;
    }

    /**
     * Class.forName checks that the Play services library is packaged, so its absence yields false
     * instead of an error; any status other than SUCCESS, such as an update being required, also
     * counts as unavailable.
     */
    private boolean IsGooglePlayServiceAvailable(Context ctx)
    {
        boolean bResult = false;

        try
        {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");

            if(	GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS) bResult = true;
        }
        catch( ClassNotFoundException e) {bResult = false; }

        Util.LogD("NAuthUnityActivity : IsGooglePlayServiceAvailable: "+ bResult);

        return bResult;
    }

    //
    // Permission Method
    //

    public boolean ShouldShowRequestPermissionRationale(String permission)
    {
        String Permission =  GetPermissionFullName(permission);

        boolean result = ActivityCompat.shouldShowRequestPermissionRationale(this, Permission);
        Util.LogD("NAuthUnityActivity : ShouldShowRequestPermissionRationale: PermissionName: "+ Permission + ", Result: "+ result);

        return result;
    }

    public boolean IsPermissionGranted(String permission)
    {
        String Permission =  GetPermissionFullName(permission);

        // True only when the expanded permission is granted right now.
        boolean result =  ( ContextCompat.checkSelfPermission(this, Permission) == PackageManager.PERMISSION_GRANTED );
        Util.LogD("NAuthUnityActivity : IsPermissionGranted: PermissionName: "+ Permission + ", Result: "+ result);

        return result;
    }

    /**
     * Requests one permission at a time; the answer arrives in onRequestPermissionsResult, which
     * replies using the callback ID stored here.
     */
    public void RequestPermission(int callbackID, String permission)
    {
        mPermissionCallbackID = callbackID;
        String Permission =  GetPermissionFullName(permission);
        Util.LogD("NAuthUnityActivity : RequestPermission: PermissionName: "+ Permission);

        ActivityCompat.requestPermissions(this, new String[] { Permission }, RC_PERMISSIONS);
    }

    public void GotoAppPermissionSetting()
    {
        Util.LogD("NAuthUnityActivity : GotoAppPermissionSetting");

        // Opens this app's system details page, where the user can grant a permission the app can
        // no longer request itself.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Util.LogD("NAuthUnityActivity : onRequestPermissionsResult: RequestCode: "+ requestCode
                + ", permissions: " + Arrays.toString(permissions) + ", Results: " + Arrays.toString(grantResults));

        // The reply name is the short permission name, so a camera request answers under "CAMERA":
        // no extra data when granted, code 1 when denied.
        if(requestCode == RC_PERMISSIONS)
        {
            if(grantResults.length >= 1 && permissions.length >= 1)
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) UnitySenderMessage.SendUnityMessage(GetPermissionContentName(permissions[0]), mPermissionCallbackID, 1, "");
                else UnitySenderMessage.SendUnityMessage(GetPermissionContentName(permissions[0]), mPermissionCallbackID);
            }
            else
            {
                // Empty arrays, which Android gives when the request was interrupted, reply with
                // code 2 under "RequestPermission" instead.
                UnitySenderMessage.SendUnityMessage("RequestPermission", mPermissionCallbackID, 2, "permissions.length is 0 or grantResults.length is 0");
            }
        }
    }

    /**
     * Keeps the text after the last dot and prefixes "android.permission.": "CAMERA" has no dot,
     * so lastIndexOf gives -1 and the whole string is kept, giving "android.permission.CAMERA",
     * and a full name maps to itself.
     */
    private static String GetPermissionFullName(String PermissionName)
    {
        String ContentName = PermissionName.substring(PermissionName.lastIndexOf(".") + 1, PermissionName.length());
        String ConvertPermission = "android.permission." + ContentName;

        Util.LogD("NAuthUnityActivity : GetPermissionFullName: Input: "+ PermissionName + ", ContentName: " + ContentName + ", FullName: "+ ConvertPermission);

        return ConvertPermission;
    }

    private static String GetPermissionContentName(String PermissionName)
    {
        // The reverse step: "android.permission.CAMERA" becomes "CAMERA", the name under which
        // permission results are sent to Unity.
        String ConvertPermission = PermissionName.substring(PermissionName.lastIndexOf(".") + 1, PermissionName.length());

        Util.LogD("NAuthUnityActivity : GetPermissionContentName: Input: "+ PermissionName + ", ContentName: " + ConvertPermission);

        return ConvertPermission;
    }
}
