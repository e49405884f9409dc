/*
 * Stand-in for the Play Games service's records (a sign-in/games service, can't be had here):
 * the game's achievements and leaderboards, as the run defines them, and each player's progress
 * and best scores. The games clients serve from it.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayGamesStore {

    private static final Map<String, int[]> sAchievements = new LinkedHashMap<>();   // id -> {type, totalSteps}
    private static final Map<String, Boolean> sLeaderboards = new HashMap<>();
    private static final Map<String, int[]> sProgress = new HashMap<>();             // player/id -> {steps, unlocked}
    private static final Map<String, Long> sScores = new HashMap<>();                // player/leaderboard -> best

    private PlayGamesStore() {
    }

    /** Drops every definition and all progress. */
    public static synchronized void clear() {
        sAchievements.clear();
        sLeaderboards.clear();
        sProgress.clear();
        sScores.clear();
    }

    /** Defines an achievement: Achievement.TYPE_STANDARD or TYPE_INCREMENTAL with its total steps. */
    public static synchronized void defineAchievement(String id, int type, int totalSteps) {
        sAchievements.put(id, new int[]{type, totalSteps});
    }

    public static synchronized void defineLeaderboard(String id) {
        sLeaderboards.put(id, Boolean.TRUE);
    }

    public static synchronized boolean isUnlocked(String playerId, String achievementId) {
        int[] progress = sProgress.get(playerId + "/" + achievementId);
        return progress != null && progress[1] == 1;
    }

    public static synchronized int getSteps(String playerId, String achievementId) {
        int[] progress = sProgress.get(playerId + "/" + achievementId);
        return progress == null ? 0 : progress[0];
    }

    /** The player's best score on a leaderboard, or null without one. */
    public static synchronized Long getBestScore(String playerId, String leaderboardId) {
        return sScores.get(playerId + "/" + leaderboardId);
    }

    static synchronized boolean hasLeaderboard(String id) {
        return sLeaderboards.containsKey(id);
    }

    static synchronized List<Achievement> load(String playerId) {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : sAchievements.entrySet()) {
            int[] def = entry.getValue();
            boolean unlocked = isUnlocked(playerId, entry.getKey());
            // Locked achievements always load as revealed in this stub; Play Games can also report
            // an achievement as hidden.
            list.add(new Achievement(entry.getKey(),
                    unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                    def[0], getSteps(playerId, entry.getKey()), def[1]));
        }
        return list;
    }

    /** Sets the steps of an achievement (never lowering them); unlock when steps reach the total. */
    static synchronized void progress(String playerId, String achievementId, int steps, boolean unlock) {
        int[] def = sAchievements.get(achievementId);
        if (def == null) {
            return;
        }
        String key = playerId + "/" + achievementId;
        int[] progress = sProgress.get(key);
        if (progress == null) {
            progress = new int[]{0, 0};
            sProgress.put(key, progress);
        }
        if (def[0] == Achievement.TYPE_INCREMENTAL) {
            progress[0] = Math.min(def[1], Math.max(progress[0], steps));
            unlock = unlock || progress[0] >= def[1];
        }
        if (unlock) {
            progress[1] = 1;
        }
    }

    static synchronized void submitScore(String playerId, String leaderboardId, long score) {
        if (!sLeaderboards.containsKey(leaderboardId)) {
            return;
        }
        String key = playerId + "/" + leaderboardId;
        Long best = sScores.get(key);
        // Higher is always better in this stub; a Play Games leaderboard can instead be set so
        // lower scores rank first.
        if (best == null || score > best) {
            sScores.put(key, score);
        }
    }
}
