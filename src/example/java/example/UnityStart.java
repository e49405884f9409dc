/*
 * Plays out two Android start-up scenarios under Robolectric in place of the C# calls Unity would
 * make, and prints what the SDK hands back. main turns args[0] into a JUnit Request for one test
 * method, or for the whole class, runs it through JUnitCore, prints each failure and exits with
 * the result. Each test builds its activity with setup(), makes the calls Unity would make, and
 * acts out the user's part of a system screen through Robolectric shadows. It idles the main
 * looper so posted callbacks run, then takes the activity back down through pause, stop and
 * destroy.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvano.platform.common.JoypleCommonService;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.permission.JoyplePermissionService;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.google.android.gms.auth.api.signin.SignInScreenActivity;
import com.minoza.nauth.NAuthUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import platformserver.PlatformServer;

/**
 * The start (README): Android starts a Unity main activity, here under Robolectric as the Android
 * host, and this example does Unity's C# part and no more, printing what comes back. Robolectric
 * boots its Android only through a JUnit runner, so main runs the two starts through JUnitCore:
 * "JoypleUnityActivity" (S1), "NAuthUnityActivity" (S2), or both when no name is given.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityStart {

    public static void main(String[] args) {
        // An empty first argument counts as no argument, so both tests run. With NAME_ASCENDING,
        // "JoypleUnityActivity" sorts before "NAuthUnityActivity", so S1 always runs first.
        Request request = args.length > 0 && !args[0].isEmpty() ? Request.method(UnityStart.class, args[0]) : Request.aClass(UnityStart.class);
        Result result = new JUnitCore().run(request);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
        }
        // The exit code is 0 only when every test that ran passed, and 1 otherwise, so a script
        // can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** S1: the game's Unity main activity; Unity's side starts the SDK and asks for a permission. */
    @Test
    public void JoypleUnityActivity() throws Exception {
        System.out.println("== S1 JoypleUnityActivity");
        // The server is started before the activity and the SDK exist, so the server whose url()
        // is printed below is already up when initialize runs.
        PlatformServer.start();
        // setup() takes the activity through create, start and resume, and
        // UnityPlayer.currentActivity is read only after that.
        ActivityController<JoypleUnityActivity> host = Robolectric.buildActivity(JoypleUnityActivity.class).setup();

        // Unity's C# side: the activity it runs in, the SDK start, a permission request.
        Activity activity = UnityPlayer.currentActivity;
        // The SDK is started for game code 1001 on the Google market, which is the code echoed in
        // the next print.
        JoypleCommonService.GetInstance().initialize(activity, "example-client-secret", 1001, Market.GOOGLE);
        System.out.println("SDK initialized for game 1001 against " + PlatformServer.url());
        // The callback always prints success, adds the permission name and status when content is
        // present, and adds the error code and message only on failure. It can fire only once the
        // result is dispatched and the looper idles below.
        JoyplePermissionService.GetInstance().requestPermission(activity, "android.permission.CAMERA", false,
                result -> System.out.println("permission callback: success=" + result.isSuccess()
                        + (result.getContent() == null ? "" : " " + result.getContent().getPermissionName() + " " + result.getContent().getPermissionStatus())
                        + (result.isSuccess() ? "" : " error " + result.getErrorCode() + " " + result.getErrorMessage())));

        // The system dialog: the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // requestedPermissions is what the SDK passed to the system. With one CAMERA request, this
        // prints "android.permission.CAMERA".
        System.out.println("system dialog asks for " + String.join(",", asked.requestedPermissions));
        // The permission is granted before the result is dispatched, so any check made while
        // handling the result sees it as granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The "@android:requestPermissions:" who string routes this result to the activity's
        // permission-result handling. The request code must be the one the SDK asked with, and the
        // single GRANTED entry pairs with the single permission asked.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // Idling runs the work posted to the main looper, which is where the permission callback
        // above prints.
        shadowOf(Looper.getMainLooper()).idle();

        host.pause().stop().destroy();
    }

    /** S2: the sign-in Unity main activity; Unity's side inits NAuth and logs in with Google. */
    @Test
    public void NAuthUnityActivity() {
        System.out.println("== S2 NAuthUnityActivity");
        ActivityController<NAuthUnityActivity> host = Robolectric.buildActivity(NAuthUnityActivity.class).setup();
        NAuthUnityActivity nauth = host.get();

        // Unity's C# side.
        nauth.InitNAuth("google,facebook", true);
        nauth.GoogleLogin(1, false);
        // Idling lets GoogleLogin's posted work run, which starts the sign-in screen that is read
        // next.
        shadowOf(Looper.getMainLooper()).idle();

        // The sign-in screen: the user picks an account.
        ShadowActivity.IntentForResult screen = shadowOf(nauth).getNextStartedActivityForResult();
        // The account extras go on a copy of the started intent. The ID is built from the email's
        // hashCode, so the same email always gives the same ID, while the ID token is new on every
        // run.
        Intent chosen = new Intent(screen.intent)
                .putExtra(SignInScreenActivity.EXTRA_ID, "118" + Math.abs("player@example.com".hashCode()))
                .putExtra(SignInScreenActivity.EXTRA_EMAIL, "player@example.com")
                .putExtra(SignInScreenActivity.EXTRA_ID_TOKEN, "id-token-" + java.util.UUID.randomUUID());
        // Only create() is run, and the screen's result code and result intent are read straight
        // after it.
        SignInScreenActivity signIn = Robolectric.buildActivity(SignInScreenActivity.class, chosen).create().get();
        // The screen's result is handed back under the original intent, so nauth receives it as if
        // the sign-in screen had finished for its own request.
        shadowOf(nauth).receiveResult(screen.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The token is read only after the looper has idled, so the result handling posted by
        // receiveResult has run.
        System.out.println("GetGoogleIDToken: " + nauth.GetGoogleIDToken());
        host.pause().stop().destroy();
    }
}
