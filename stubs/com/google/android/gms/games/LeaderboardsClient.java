/* Stand-in for Play Games' LeaderboardsClient (games service, can't be had here): scores and the leaderboard screen. */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    private static final int DEVELOPER_ERROR = 10;

    private final Context mContext;
    private final String mPlayerId;

    LeaderboardsClient(Context context, String playerId) {
        mContext = context;
        mPlayerId = playerId;
    }

    /**
     * Opens this stub's PlayGamesScreenActivity, not Play Games' own leaderboard screen.
     */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!PlayGamesStore.hasLeaderboard(leaderboardId)) {
            return Tasks.forException(new ApiException(DEVELOPER_ERROR, "Unknown leaderboard " + leaderboardId));
        }
        return Tasks.forResult(PlayGamesScreenActivity.intent(mContext, PlayGamesScreenActivity.SCREEN_LEADERBOARD)
                .putExtra(PlayGamesScreenActivity.EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /**
     * Kept in PlayGamesStore, not sent to Play Games.
     */
    public void submitScore(String leaderboardId, long score) {
        PlayGamesStore.submitScore(mPlayerId, leaderboardId, score);
    }
}
