/*
 * Stand-in for Play Games' AchievementsClient (games service, can't be had here): the player's
 * achievements from PlayGamesStore (loaded only while the player is signed in on the app), their
 * updates, and the achievements screen.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

    private final Context mContext;
    private final String mPlayerId;

    AchievementsClient(Context context, String playerId) {
        mContext = context;
        mPlayerId = playerId;
    }

    /**
     * forceReload is ignored in this stub, so every load reads the current records; Play Games may
     * serve cached data when it is false.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!GoogleSignIn.isSignedIn(mPlayerId)) {
            return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "Sign in required"));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(PlayGamesStore.load(mPlayerId))));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(PlayGamesScreenActivity.intent(mContext, PlayGamesScreenActivity.SCREEN_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        PlayGamesStore.progress(mPlayerId, id, 0, true);
    }

    public void increment(String id, int numSteps) {
        PlayGamesStore.progress(mPlayerId, id, PlayGamesStore.getSteps(mPlayerId, id) + numSteps, false);
    }

    public void setSteps(String id, int numSteps) {
        PlayGamesStore.progress(mPlayerId, id, numSteps, false);
    }
}
