/* Stand-in for Play Games' GamesClient (games service, can't be had here): where pop-ups are drawn (the stand-in draws none). */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    /**
     * Does nothing in this stub; Play Games draws its pop-ups over this view.
     */
    public void setViewForPopups(View view) {
    }
}
