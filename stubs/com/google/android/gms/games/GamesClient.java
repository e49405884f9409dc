/* Stand-in for Play Games' GamesClient (games service, can't be had here): where pop-ups are drawn. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    private View mViewForPopups;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        mViewForPopups = view;
    }
}
