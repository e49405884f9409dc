/* Stand-in for Play Games' AchievementBuffer (games service, can't be had here): loaded achievements until released. */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Iterable in this stub, unlike Play Games' buffer; loop with getCount and get.
 */
public class AchievementBuffer {

    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    public void release() {
        mAchievements.clear();
    }
}
