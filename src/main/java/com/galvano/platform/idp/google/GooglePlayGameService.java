/*
 * Keeps one Play Games sign-in client built by init and the signed-in account, which every other
 * method needs. logIn and autoLogin reuse GoogleSignService's static helpers and store the account
 * through onSignedIn, which also points Play Games popups at the activity's window. Achievement,
 * leaderboard and recording screens go through showScreen, while reportProgress loads the
 * achievement list to decide between unlocking and setting steps. Methods that need a signed-in
 * account fail at once with -500 through requireSignedIn, except submitScore, which only logs.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Play Games: sign-in, achievements, leaderboards and video recording. Its screens' results come
 * back through ActivityResultHelper, as in GoogleSignService.
 */
public class GooglePlayGameService {
    private static final String TAG = JoypleUtil.GetClassTagName(GooglePlayGameService.class);
    /**
     * Each screen has its own request code, also distinct from GoogleSignService's 3002.
     */
    private static final int REQUEST_CODE_SIGN_IN = 3003;
    private static final int REQUEST_CODE_ACHIEVEMENTS = 3004;
    private static final int REQUEST_CODE_LEADERBOARD = 3005;
    private static final int REQUEST_CODE_RECORDING = 3006;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleSignInAccount;
    /**
     * Server client id read in init and reused when asking for a server auth code.
     */
    private String mWebClientId;

    /**
     * Must run before any other method; mGoogleSignInClient is null until then and logIn,
     * autoLogin and logOut dereference it.
     */
    public void init(Activity activity) {
        mWebClientId = GoogleSignService.getWebClientId(activity);
        // Games sign-in options that also ask for an ID token for the game's server client.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(mWebClientId)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, options);
        // A new init drops any stored account, so isSignedIn is false until the next sign-in.
        mGoogleSignInAccount = null;
    }

    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback) {
        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_SIGN_IN, mGoogleSignInClient.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // On success the account is stored and popups are attached before the callback
                // runs.
                callback.onResult(GoogleSignService.signInResult(TAG, data, account -> onSignedIn(activity, account)));
            }
        });
    }

    public void autoLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        GoogleSignService.silentSignIn(TAG, activity, mGoogleSignInClient, account -> onSignedIn(activity, account), callback);
    }

    /**
     * The callback may be null when no one waits for the result.
     */
    public void logOut(final IJoypleResultCallback<Void> callback) {
        // The account is cleared when sign-out completes, whether or not it succeeded, and the
        // callback always reports success.
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                mGoogleSignInAccount = null;
                if (callback != null) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            }
        });
    }

    public String getUserId() {
        // An empty string, not null, when no account is stored.
        return mGoogleSignInAccount != null ? mGoogleSignInAccount.getId() : "";
    }

    public String getIdToken() {
        return mGoogleSignInAccount != null ? mGoogleSignInAccount.getIdToken() : "";
    }

    /**
     * A new one-time code for the game's server, from a silent sign-in that asks for one.
     */
    public void reqeustServerAuthCode(Activity activity, final IJoypleResultCallback<String> callback) {
        // Needs a stored account even though the code comes from a separate silent sign-in.
        if (!requireSignedIn(callback)) {
            return;
        }
        // A separate client whose options ask for a server auth code, so the main client's options
        // stay unchanged.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(mWebClientId)
                .build();
        GoogleSignIn.getClient(activity, options).silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    callback.onResult(JoypleResult.<String>GetFailResult(-500, task.getException().getMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(task.getResult().getServerAuthCode()));
            }
        });
    }

    public boolean isSignedIn() {
        // Reflects only the account stored by this object, not the device's Google sign-in state.
        return mGoogleSignInAccount != null;
    }

    public void showAchievements(final Activity activity, final IJoypleResultCallback<Void> callback) {
        if (!requireSignedIn(callback)) {
            return;
        }
        Task<Intent> task = Games.getAchievementsClient(activity, mGoogleSignInAccount).getAchievementsIntent();
        showScreen(activity, task, REQUEST_CODE_ACHIEVEMENTS, callback);
    }

    /**
     * value is the progress in percent: a standard achievement unlocks at 100, an incremental one
     * gets that share of its total steps.
     */
    public void reportProgress(Activity activity, final String achievementId, final double value, final IJoypleResultCallback<Void> callback) {
        if (!requireSignedIn(callback)) {
            return;
        }
        final AchievementsClient client = Games.getAchievementsClient(activity, mGoogleSignInAccount);
        // load(true) forces a fresh list rather than a cached one, so current types and step
        // totals are used.
        client.load(true).addOnCompleteListener(activity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                if (!task.isSuccessful()) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-500, task.getException().getMessage()));
                    return;
                }
                AchievementBuffer buffer = task.getResult().get();
                for (int i = 0; i < buffer.getCount(); i++) {
                    Achievement achievement = buffer.get(i);
                    if (!achievement.getAchievementId().equals(achievementId)) {
                        continue;
                    }
                    // A standard achievement ignores values under 100, yet the call still reports
                    // success.
                    if (achievement.getType() == Achievement.TYPE_STANDARD) {
                        if (value >= 100) {
                            client.unlock(achievementId);
                        }
                    } else {
                        // Steps are rounded from the percent: a total of 50 at 33 gives
                        // round(16.5) = 17, and at 100 gives all 50 steps.
                        client.setSteps(achievementId, (int) Math.round(achievement.getTotalSteps() * value / 100));
                    }
                    // The buffer is released on both the found and not-found paths before the
                    // callback.
                    buffer.release();
                    callback.onResult(JoypleResult.GetSuccessResult());
                    return;
                }
                buffer.release();
                // A missing id fails with -500 only after the whole list is scanned.
                callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Find Achievement : " + achievementId));
            }
        });
    }

    public void showLeaderBoardById(Activity activity, String leaderboardId, IJoypleResultCallback<Void> callback) {
        if (!requireSignedIn(callback)) {
            return;
        }
        Task<Intent> task = Games.getLeaderboardsClient(activity, mGoogleSignInAccount).getLeaderboardIntent(leaderboardId);
        showScreen(activity, task, REQUEST_CODE_LEADERBOARD, callback);
    }

    public void submitScore(Activity activity, long score, String leaderboardId) {
        // There is no callback here, so without sign-in the score is dropped with only a log line.
        if (!isSignedIn()) {
            JoypleLogger.d(TAG + "submitScore : Play Games is not signed in");
            return;
        }
        // The submit is fire-and-forget; its outcome is not observed.
        Games.getLeaderboardsClient(activity, mGoogleSignInAccount).submitScore(leaderboardId, score);
    }

    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {
        if (!requireSignedIn(callback)) {
            return;
        }
        Task<Intent> task = Games.getVideosClient(activity, mGoogleSignInAccount).getCaptureOverlayIntent();
        showScreen(activity, task, REQUEST_CODE_RECORDING, callback);
    }

    /**
     * Whether Play Games is signed in; if not, callback gets -500.
     */
    private <T> boolean requireSignedIn(IJoypleResultCallback<T> callback) {
        // The failure goes to callback, so callers only need to return when this is false.
        if (isSignedIn()) {
            return true;
        }
        callback.onResult(JoypleResult.<T>GetFailResult(-500, "Play Games is not signed in"));
        return false;
    }

    private void onSignedIn(Activity activity, GoogleSignInAccount account) {
        // Stored first so isSignedIn is true before popups are attached.
        mGoogleSignInAccount = account;
        // Points Play Games popups at the activity's decor view so they draw over the game.
        Games.getGamesClient(activity, account).setViewForPopups(activity.getWindow().getDecorView());
    }

    /**
     * Opens a Play Games screen; closing it is a success, and a sign-in that has to be renewed
     * logs out and fails.
     */
    private void showScreen(final Activity activity, Task<Intent> task, final int requestCode, final IJoypleResultCallback<Void> callback) {
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The screen's result comes back through ActivityResultHelper under this request
                // code.
                ActivityResultHelper.startActivityForResult(activity, requestCode, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Only RESULT_RECONNECT_REQUIRED fails; every other result code, a cancel
                        // included, reports success.
                        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                            // Passing null is allowed because logOut skips its callback when none
                            // is given.
                            logOut(null);
                            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Play Games reconnect required"));
                            return;
                        }
                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The screen intent could not be built; the caller gets -500 with the exception
                // message.
                JoypleLogger.d(TAG + "showScreen failed : " + e.getMessage());
                callback.onResult(JoypleResult.<Void>GetFailResult(-500, e.getMessage()));
            }
        });
    }
}
