/*
 * Drives GoogleImpl on a Robolectric activity through init, Google and Play Games sign-in, auto
 * sign-in, sign-out, expiry, server auth codes, achievements, leaderboards and the recording
 * screen. Each call reports through a callback that fills an AtomicReference, and the helpers read
 * that result back through TestSupport.await. No screen is really shown: after the main looper is
 * idled, the test takes the activity started for result and feeds a chosen result code back
 * through ActivityResultHelper.handleOnActivityResult under that request code. Play services
 * availability and the Play Games data are static, so tearDown restores a success status and the
 * achievement test clears PlayGamesStore first.
 */
package com.galvano.platform.idp.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.TestSupport;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.google.EGoogeAuthType;
import com.google.android.gms.auth.api.signin.SignInScreenActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.PlayGamesStore;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GoogleImplTest {

    private Activity activity;
    private GoogleImpl google;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        google = new GoogleImpl();
    }

    @After
    public void tearDown() {
        // The GoogleApiAvailability status is static and outlives the test, so it is reset here;
        // otherwise a test that set SERVICE_MISSING or SERVICE_INVALID would make every later init
        // fail.
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
    }

    @Test
    public void initSucceedsWithPlayServicesAndFailsWithout() throws Exception {
        // Before any sign-in the user id is the empty string, not null.
        assertEquals("", google.getUserId(EGoogeAuthType.GOOGLE));
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        // With ignoreUpdate true, a missing service fails the init at once with -500, and there is
        // no dialog to close.
        assertEquals(-500, init(google, true).getErrorCode());

        // Without ignoring updates the error dialog is shown; closing it fails the init.
        AtomicReference<JoypleResult<Void>> dismissed = new AtomicReference<>();
        google.init(activity, false, dismissed::set);
        // The error dialog is shown through the main looper, so it only exists after idling.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertEquals(-500, TestSupport.await(dismissed).getErrorCode());
        // A failed init leaves Play Games signed out.
        assertFalse(google.isPlayGmaeLoginIn());

        // An error the user can't resolve fails the init, also when init runs off the UI thread.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_INVALID);
        AtomicReference<JoypleResult<Void>> unsupported = new AtomicReference<>();
        // The callback is stored from the worker thread; join makes sure init has been called
        // before the result is awaited as usual.
        Thread worker = new Thread(() -> google.init(activity, false, unsupported::set));
        worker.start();
        worker.join();
        assertEquals(-500, TestSupport.await(unsupported).getErrorCode());

        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        // Once the status is back to success, the same instance initializes without error despite
        // the earlier failures.
        assertTrue(init(google, false).isSuccess());
    }

    @Test
    public void googleLogInAutoLogInAndLogOut() throws Exception {
        init(google, false);
        // Closing the sign-in screen with RESULT_CANCELED and no data fails with -501, apart from
        // the -500 of other failures.
        assertEquals(-501, logIn(google, EGoogeAuthType.GOOGLE, Activity.RESULT_CANCELED, null).getErrorCode());

        // A successful Google sign-in fills only the GOOGLE slot: the id and token come from the
        // extras that logIn put on the result, and PLAY_GAME stays empty.
        assertTrue(logIn(google, EGoogeAuthType.GOOGLE, Activity.RESULT_OK, "g-1001").isSuccess());
        assertEquals("g-1001", google.getUserId(EGoogeAuthType.GOOGLE));
        assertEquals("token-g-1001", google.getIdToken(EGoogeAuthType.GOOGLE));
        assertEquals("", google.getUserId(EGoogeAuthType.PLAY_GAME));

        // Next launch: the account signed in on the app comes back without a screen.
        GoogleImpl next = new GoogleImpl();
        init(next, false);
        assertTrue(autoLogIn(next, EGoogeAuthType.GOOGLE).isSuccess());
        assertEquals("g-1001", next.getUserId(EGoogeAuthType.GOOGLE));

        AtomicReference<JoypleResult<Void>> out = new AtomicReference<>();
        next.googleLogOut(EGoogeAuthType.GOOGLE, out::set);
        assertTrue(TestSupport.await(out).isSuccess());
        // After sign-out the token is cleared and auto sign-in has no account to restore, so it
        // fails with -500.
        assertEquals("", next.getIdToken(EGoogeAuthType.GOOGLE));
        assertEquals(-500, autoLogIn(next, EGoogeAuthType.GOOGLE).getErrorCode());
    }

    @Test
    public void playGamesLogInAutoLogInServerAuthCodeAndLogOut() throws Exception {
        init(google, false);
        // Play Games sign-in goes through the same sign-in screen as Google, which logIn asserts.
        assertTrue(logIn(google, EGoogeAuthType.PLAY_GAME, Activity.RESULT_OK, "p-2002").isSuccess());
        assertTrue(google.isPlayGmaeLoginIn());
        assertEquals("p-2002", google.getUserId(EGoogeAuthType.PLAY_GAME));
        assertEquals("token-p-2002", google.getIdToken(EGoogeAuthType.PLAY_GAME));
        AtomicReference<JoypleResult<Boolean>> state = new AtomicReference<>();
        // The state is read straight from the reference without await, so the test needs the
        // callback to have run before requestLoginStateByPGS returns.
        google.requestLoginStateByPGS(activity, state::set);
        assertTrue(state.get().getContent());

        // Each request yields a non-empty code, and two requests in a row must give different
        // codes.
        String code = serverAuthCode(google).getContent();
        assertFalse(code.isEmpty());
        assertNotEquals(code, serverAuthCode(google).getContent());

        GoogleImpl next = new GoogleImpl();
        init(next, false);
        assertTrue(autoLogIn(next, EGoogeAuthType.PLAY_GAME).isSuccess());
        assertEquals("p-2002", next.getUserId(EGoogeAuthType.PLAY_GAME));

        AtomicReference<JoypleResult<Void>> out = new AtomicReference<>();
        next.googleLogOut(EGoogeAuthType.PLAY_GAME, out::set);
        assertTrue(TestSupport.await(out).isSuccess());
        assertFalse(next.isPlayGmaeLoginIn());
        // A server auth code needs a Play Games sign-in, so after sign-out the request fails with
        // -500.
        assertEquals(-500, serverAuthCode(next).getErrorCode());

        // Expiry logs out of both without a callback.
        google.expires();
        idle();
        assertFalse(google.isPlayGmaeLoginIn());
        assertEquals("", google.getUserId(EGoogeAuthType.GOOGLE));
    }

    @Test
    public void playGamesAchievementsLeaderboardsAndRecording() throws Exception {
        PlayGamesStore.clear();
        // These definitions feed the checks below: a standard achievement, an incremental one of
        // 20 steps, and one leaderboard.
        PlayGamesStore.defineAchievement("ach_first_win", Achievement.TYPE_STANDARD, 0);
        PlayGamesStore.defineAchievement("ach_collector", Achievement.TYPE_INCREMENTAL, 20);
        PlayGamesStore.defineLeaderboard("lb_stage");
        init(google, false);
        logIn(google, EGoogeAuthType.PLAY_GAME, Activity.RESULT_OK, "p-3003");

        // Progress is a percent: 25% of the 20-step incremental achievement sets 5 steps (20 × 25
        // / 100).
        assertTrue(report(google, "ach_collector", 25).isSuccess());
        assertEquals(5, PlayGamesStore.getSteps("p-3003", "ach_collector"));
        // A standard achievement has no partial state: 50% leaves it locked and only 100% unlocks
        // it.
        assertTrue(report(google, "ach_first_win", 50).isSuccess());
        assertFalse(PlayGamesStore.isUnlocked("p-3003", "ach_first_win"));
        assertTrue(report(google, "ach_first_win", 100).isSuccess());
        assertTrue(PlayGamesStore.isUnlocked("p-3003", "ach_first_win"));
        // An id that PlayGamesStore does not know fails with -500.
        assertEquals(-500, report(google, "ach_unknown", 100).getErrorCode());

        // Only the best score is kept: 120 stays after 80 is sent.
        google.submitScore(activity, 120, "lb_stage");
        google.submitScore(activity, 80, "lb_stage");
        assertEquals(Long.valueOf(120), PlayGamesStore.getBestScore("p-3003", "lb_stage"));

        // Each screen is closed by the player; the recording screen asks to sign in again.
        AtomicReference<JoypleResult<Void>> achievements = new AtomicReference<>();
        // closeScreen delivers RESULT_CANCELED synchronously and the result is read with get, so a
        // display screen the player closes counts as success.
        google.showAchievements(activity, achievements::set);
        closeScreen(Activity.RESULT_CANCELED);
        assertTrue(achievements.get().isSuccess());

        AtomicReference<JoypleResult<Void>> unknownBoard = new AtomicReference<>();
        google.showLeaderBoardById(activity, "lb_unknown", unknownBoard::set);
        // The unknown leaderboard fails before any screen opens; otherwise the next started screen
        // below would be the wrong one and the id check would fail.
        assertEquals(-500, TestSupport.await(unknownBoard).getErrorCode());
        AtomicReference<JoypleResult<Void>> board = new AtomicReference<>();
        google.showLeaderBoardById(activity, "lb_stage", board::set);
        assertEquals("lb_stage", closeScreen(Activity.RESULT_CANCELED).getStringExtra("gms.games.leaderboard_id"));
        assertTrue(board.get().isSuccess());

        AtomicReference<JoypleResult<Void>> recording = new AtomicReference<>();
        google.videoRecording(activity, recording::set);
        // RESULT_RECONNECT_REQUIRED from the recording screen fails the call with -500 and, once
        // the main looper runs, signs Play Games out.
        closeScreen(GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        assertEquals(-500, recording.get().getErrorCode());
        idle();
        assertFalse(google.isPlayGmaeLoginIn());
    }

    private static void idle() {
        // Runs everything posted to the main looper, where the screens here are started, the
        // dialog is shown and sign-outs are applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Initializes target on the shared activity and returns the result its callback delivered.
     */
    private JoypleResult<Void> init(GoogleImpl target, boolean ignoreUpdate) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        target.init(activity, ignoreUpdate, result::set);
        return TestSupport.await(result);
    }

    /** Logs in through the sign-in screen, which the user closes or leaves with an account. */
    private JoypleResult<Void> logIn(GoogleImpl target, EGoogeAuthType type, int resultCode, String accountId) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        // The result intent carries id, email and id-token extras; with no account id the data is
        // null, as from a screen the user closed.
        target.goolgeLogIn(activity, type, result::set);
        Intent data = accountId == null ? null : new Intent()
                .putExtra(SignInScreenActivity.EXTRA_ID, accountId)
                .putExtra(SignInScreenActivity.EXTRA_EMAIL, accountId + "@example.com")
                .putExtra(SignInScreenActivity.EXTRA_ID_TOKEN, "token-" + accountId);
        // The sign-in screen is started from the main looper, so the looper must be idled before
        // the started intent can be read.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        // Feeding the result back under the started request code routes it to the callback that
        // goolgeLogIn registered.
        ActivityResultHelper.handleOnActivityResult(started.requestCode, resultCode, data);
        return TestSupport.await(result);
    }

    private JoypleResult<Void> autoLogIn(GoogleImpl target, EGoogeAuthType type) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        target.googleAutoLogin(activity, type, result::set);
        return TestSupport.await(result);
    }

    private JoypleResult<String> serverAuthCode(GoogleImpl target) throws Exception {
        AtomicReference<JoypleResult<String>> result = new AtomicReference<>();
        target.reqeustServerAuthCode(activity, result::set);
        return TestSupport.await(result);
    }

    private JoypleResult<Void> report(GoogleImpl target, String id, double percent) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        target.reportProgress(activity, id, percent, result::set);
        return TestSupport.await(result);
    }

    /** Closes the Play Games screen that was opened, with the given result; returns its intent. */
    private Intent closeScreen(int resultCode) {
        // Same steps as in logIn: idle so the screen gets started, then answer its request code;
        // the data is always null.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityResultHelper.handleOnActivityResult(started.requestCode, resultCode, null);
        return started.intent;
    }
}
