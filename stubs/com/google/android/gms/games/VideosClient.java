/* Stand-in for Play Games' VideosClient (games service, can't be had here): the capture overlay screen. */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {

    private final Context mContext;

    VideosClient(Context context) {
        mContext = context;
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forResult(PlayGamesScreenActivity.intent(mContext, PlayGamesScreenActivity.SCREEN_CAPTURE_OVERLAY));
    }
}
