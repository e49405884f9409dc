/*
 * Calls NAuthUnityActivity's Unity-facing methods under Robolectric and checks each outcome as the
 * JSON message sent to UnityPlayer. After each call the main looper is idled, then the last
 * message is read and its name, callbackId and success flag are checked. Login screens and the
 * permission dialog are answered by building the started activity from its intent and feeding its
 * result back. The tests cover Google sign-in, Play Games achievements, Facebook login and app
 * events, and permissions with the advertising id; shared stores are cleared before each test.
 */
package com.minoza.nauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.galvano.platform.TestSupport;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInScreenActivity;
import com.google.android.gms.games.PlayGamesScreenActivity;
import com.google.android.gms.games.PlayGamesStore;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** NAuthUnityActivity called as Unity's C# side calls it, reading what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class NAuthUnityActivityTest {

    private NAuthUnityActivity nauth;

    @Before
    public void launch() {
        // UnityPlayer, AppEventsLogger and PlayGamesStore keep static lists, and the Facebook
        // login outlives the activity, so all are reset to keep tests independent.
        UnityPlayer.MESSAGES.clear();
        AppEventsLogger.EVENTS.clear();
        PlayGamesStore.clear();
        LoginManager.getInstance().logOut();
        nauth = Robolectric.buildActivity(NAuthUnityActivity.class).setup().get();
    }

    private static void idle() {
        // Runs queued main-looper tasks so answers posted there reach UnityPlayer before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that reached Unity, checked to carry the name, callback id and outcome. */
    private static JSONObject last(String name, int callbackId, boolean success) throws Exception {
        idle();
        // Only the newest message is checked; if none was sent, index -1 makes get throw.
        UnityPlayer.Message sent = UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
        // Every answer must go to the one receiver object and method named in UnitySenderMessage.
        assertEquals(UnitySenderMessage.RECEIVER_OBJECT + "." + UnitySenderMessage.RECEIVER_METHOD, sent.gameObject + "." + sent.method);
        JSONObject message = new JSONObject(sent.message);
        assertEquals(name, message.getString("name"));
        assertEquals(callbackId, message.getInt("callbackId"));
        assertEquals(success, message.getBoolean("success"));
        return message;
    }

    /** The user picks the account on the Google sign-in screen (or closes it when email is null). */
    private void answerGoogle(String email, int requestCode) {
        idle();
        // This call consumes the started intent, so a later null from it shows no new screen was
        // opened; the request code tells which screen this was.
        ShadowActivity.IntentForResult screen = shadowOf(nauth).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        Intent answer = new Intent(screen.intent);
        if (email != null) {
            // The id comes from the email's hashCode so tests can rebuild it. The id token comes
            // from nanoTime, so each sign-in gives a new token, which tests compare rather than
            // predict.
            answer.putExtra(SignInScreenActivity.EXTRA_ID, "gid-" + email.hashCode())
                    .putExtra(SignInScreenActivity.EXTRA_EMAIL, email)
                    .putExtra(SignInScreenActivity.EXTRA_ID_TOKEN, "idt-" + System.nanoTime());
        }
        SignInScreenActivity signIn = Robolectric.buildActivity(SignInScreenActivity.class, answer).create().get();
        // Only create runs; the screen's result code and intent go back to the activity as if the
        // screen had finished. Without the account extras, this is the result of a closed screen.
        shadowOf(nauth).receiveResult(screen.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** The user types an account on the Facebook login screen and logs in, or cancels it. */
    private void answerFacebook(String account) {
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(nauth).getNextStartedActivityForResult();
        // setup builds the login views, which are then found by tag.
        FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class, screen.intent).setup().get();
        if (account != null) {
            ((EditText) login.getWindow().getDecorView().findViewWithTag(FacebookActivity.TAG_ACCOUNT)).setText(account);
        }
        login.getWindow().getDecorView().findViewWithTag(account != null ? FacebookActivity.TAG_LOG_IN : FacebookActivity.TAG_CANCEL).performClick();
        shadowOf(nauth).receiveResult(screen.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The user answers the system's permission dialog; the result comes back as the system sends it. */
    private void answerPermissionDialog(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(nauth).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow grants the permission only for a yes, so later permission checks agree
            // with the dialog's answer.
            shadowOf(nauth.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Activity routes a dispatched result with this who-string to onRequestPermissionsResult;
        // -1 is RESULT_OK.
        shadowOf(nauth).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, -1, answer);
    }

    @Test
    public void googleLoginLogoutRevokeAndIdToken() throws Exception {
        nauth.GoogleLogin(1, true);
        // Before InitNAuth, login fails with error code 100.
        assertEquals(100, last("GoogleLogin", 1, false).getInt("errorCode"));

        nauth.InitNAuth("google,facebook", true);
        nauth.GoogleLogin(2, true);
        // Google sign-in opens its screen with request code 9001.
        answerGoogle("ann@example.com", 9001);
        JSONObject account = last("GoogleLogin", 2, true).getJSONObject("data");
        assertEquals("google", account.getString("provider"));
        assertEquals("gid-" + "ann@example.com".hashCode(), account.getString("id"));
        assertEquals("ann@example.com", account.getString("email"));
        assertEquals(account.getString("id_token"), nauth.GetGoogleIDToken());
        assertEquals(account.getString("id_token"), nauth.GetPlatformIDToken(5));

        nauth.GoogleLogin(3, true);
        assertEquals(account.getString("id"), last("GoogleLogin", 3, true).getJSONObject("data").getString("id"));
        // With an account already signed in, a second login answers from it and opens no screen.
        assertNull(shadowOf(nauth).getNextStartedActivityForResult());

        assertTrue(GoogleSignIn.hasGrantedAccess(account.getString("id")));
        nauth.GoogleSignRevoke(4);
        last("GoogleSignRevoke", 4, true);
        // Revoking removes the granted access and empties the kept ID token.
        assertFalse(GoogleSignIn.hasGrantedAccess(account.getString("id")));
        assertEquals("", nauth.GetGoogleIDToken());
        nauth.GoogleLogout(5);
        last("GoogleLogout", 5, true);

        nauth.GoogleLogin(6, false);
        answerGoogle(null, 9001);
        // Closing the screen without picking an account ends in error code 12501.
        assertEquals(12501, last("GoogleLogin", 6, false).getInt("errorCode"));
    }

    @Test
    public void playGamesLoginAchievementsAndLogout() throws Exception {
        PlayGamesStore.defineAchievement("first_win", Achievement.TYPE_STANDARD, 0);
        PlayGamesStore.defineAchievement("collector", Achievement.TYPE_INCREMENTAL, 10);
        nauth.GooglePlayGameLogin(10);
        // As with Google login, Play Games login before InitNAuth gives error 100.
        assertEquals(100, last("GooglePlayGameLogin", 10, false).getInt("errorCode"));

        nauth.InitNAuth("google", false);
        nauth.GooglePlayGameLogin(11);
        // Play Games sign-in uses request code 9002.
        answerGoogle("pat@example.com", 9002);
        last("GooglePlayGameLogin", 11, true);
        assertTrue(nauth.IsSignedInPlayGame());
        // This is the player id that answerGoogle built from the email.
        String player = "gid-" + "pat@example.com".hashCode();

        nauth.ShowAchievements(12);
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(nauth).getNextStartedActivityForResult();
        assertEquals(9003, screen.requestCode);
        // The achievements screen is started for result with code 9003 and is not answered here.
        assertEquals(PlayGamesScreenActivity.class.getName(), screen.intent.getComponent().getClassName());

        nauth.IncrementAchievement(13, "first_win", 1);
        last("IncrementAchievement", 13, true);
        assertTrue(PlayGamesStore.isUnlocked(player, "first_win"));
        nauth.IncrementAchievement(14, "first_win", 1);
        // Incrementing an already unlocked achievement fails with this message.
        assertEquals("Is Completed Achievement", last("IncrementAchievement", 14, false).getString("errorMessage"));

        nauth.SetAchievementStep(15, "collector", 7);
        last("SetAchievementStep", 15, true);
        // After setting 7, the store records 7 steps for this player.
        assertEquals(7, PlayGamesStore.getSteps(player, "collector"));
        nauth.SetAchievementStep(16, "no_such", 1);
        assertEquals("Not Find Achievement", last("SetAchievementStep", 16, false).getString("errorMessage"));

        // Signed out of Google, the achievements can't be loaded, and Unity is told so.
        nauth.GoogleLogout(17);
        nauth.IncrementAchievement(18, "collector", 1);
        // Both achievement calls report error code 4 here, while the Play Games logout has not yet
        // happened.
        assertEquals(4, last("IncrementAchievement", 18, false).getInt("errorCode"));
        nauth.SetAchievementStep(19, "collector", 8);
        assertEquals(4, last("SetAchievementStep", 19, false).getInt("errorCode"));

        nauth.GooglePlayGameLogout(20);
        last("GooglePlayGameLogout", 20, true);
        assertFalse(nauth.IsSignedInPlayGame());
        nauth.IncrementAchievement(21, "collector", 1);
        // Once Play Games itself is signed out, the code becomes 1 instead.
        assertEquals(1, last("IncrementAchievement", 21, false).getInt("errorCode"));
    }

    @Test
    public void facebookLoginTokensAndAppEvents() throws Exception {
        nauth.FacebookLogin(20, false);
        assertEquals(100, last("FacebookLogin", 20, false).getInt("errorCode"));

        nauth.InitNAuth("facebook", true);
        assertTrue(FacebookSdk.isInitialized());
        // InitNAuth initializes the Facebook SDK with the app id from the platform's string
        // resources.
        assertEquals(nauth.getString(com.galvano.platform.R.string.facebook_app_id), FacebookSdk.getApplicationId());
        nauth.FacebookLogin(21, true);
        answerFacebook("sam@example.com");
        JSONObject account = last("FacebookLogin", 21, true).getJSONObject("data");
        assertEquals("facebook", account.getString("provider"));
        assertEquals(account.getString("id_token"), nauth.GetFacebookIDToken());
        assertEquals(account.getString("id_token"), nauth.GetPlatformIDToken(4));

        nauth.FacebookLogin(22, true);
        assertEquals(account.getString("id"), last("FacebookLogin", 22, true).getJSONObject("data").getString("id"));
        // A second login while logged in returns the same account and opens no login screen.
        assertNull(shadowOf(nauth).getNextStartedActivityForResult());

        nauth.FacebookLogin(23, false);
        answerFacebook(null);
        // Cancelling the login screen also gives code 100, the same code as calling before
        // InitNAuth.
        assertEquals(100, last("FacebookLogin", 23, false).getInt("errorCode"));
        nauth.FacebookLogout(24);
        last("FacebookLogout", 24, true);

        nauth.SetFBActiveAPP(true);
        nauth.FBLogAppEvent("level_up", 3.0);
        nauth.FBLogAppPurchase(4.99, "USD", "{\"item\":\"gems\",\"count\":5}");
        nauth.FBLogAppPurchase(1.0, "EUR", "not json");
        // The three events are read by their offset from the end, so anything logged earlier in
        // the test does not shift them.
        AppEventsLogger.Event event = AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 3);
        assertEquals("level_up", event.name);
        assertEquals(3.0, event.valueToSum, 0);
        AppEventsLogger.Event purchase = AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 2);
        assertEquals(4.99, purchase.valueToSum, 1e-9);
        assertEquals("USD", purchase.currency);
        assertEquals("gems", purchase.parameters.getString("item"));
        // JSON values reach the purchase parameters as strings, so a count of 5 is read as "5".
        assertEquals("5", purchase.parameters.getString("count"));
        // A parameter string that is not JSON is still logged, with empty parameters.
        assertTrue(AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 1).parameters.isEmpty());
    }

    @Test
    public void permissionsSettingsAndAdvertisingId() throws Exception {
        assertFalse(nauth.IsPermissionGranted("CAMERA"));
        // Before any request, the permission is neither granted nor flagged for a rationale.
        assertFalse(nauth.ShouldShowRequestPermissionRationale("CAMERA"));
        nauth.RequestPermission(30, "CAMERA");
        ShadowActivity.PermissionsRequest asked = shadowOf(nauth).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        // A short name such as CAMERA is requested with the android.permission prefix, under
        // request code 101.
        assertEquals("android.permission.CAMERA", asked.requestedPermissions[0]);
        answerPermissionDialog(PackageManager.PERMISSION_DENIED);
        // A denial is answered under the short permission name, with error code 1.
        assertEquals(1, last("CAMERA", 30, false).getInt("errorCode"));

        nauth.RequestPermission(31, "android.permission.CAMERA");
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        // The full name is accepted too, and the answer still carries the short name.
        last("CAMERA", 31, true);
        assertTrue(nauth.IsPermissionGranted("CAMERA"));
        // A second request while the dialog is still open is answered with empty arrays.
        nauth.RequestPermission(32, "RECORD_AUDIO");
        nauth.RequestPermission(33, "CAMERA");
        // The answer to the overlapping request is named RequestPermission rather than the
        // permission, and carries error code 2.
        assertEquals(2, last("RequestPermission", 33, false).getInt("errorCode"));

        nauth.GotoAppPermissionSetting();
        Intent settings = shadowOf(nauth).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + nauth.getPackageName(), settings.getDataString());

        nauth.InitNAuth("google", false);
        // The ad id lookup starts with InitNAuth and finishes later, so the test polls until the
        // id is no longer empty.
        TestSupport.waitUntil(() -> !"".equals(nauth.GetGoogleADID()));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(nauth).getId(), nauth.GetGoogleADID());

        // A failed ad id lookup leaves null; initializing again must not throw on it.
        Field adId = NAuthUnityActivity.class.getDeclaredField("strGoogleADID");
        adId.setAccessible(true);
        // The field is static, hence the null target.
        adId.set(null, null);
        nauth.GoogleAuthInit();
        // Read right after the second init, the id is still null.
        assertNull(nauth.GetGoogleADID());
    }
}
