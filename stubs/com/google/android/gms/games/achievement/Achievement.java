/* Stand-in for Play Games' Achievement (games service, can't be had here): one achievement as loaded for a player. */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final int mState;
    private final int mType;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    /**
     * A public constructor in this stub; Play Games' Achievement is an interface that apps don't
     * build themselves.
     */
    public Achievement(String id, int state, int type, int currentSteps, int totalSteps) {
        mId = id;
        mState = state;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
