/*
 * Stand-in for Play Games' own screens (achievements, a leaderboard, the capture overlay), which
 * can't be had here: a plain screen naming what it shows; closing it gives RESULT_CANCELED, as
 * the real screens do.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PlayGamesScreenActivity extends Activity {

    static final String EXTRA_SCREEN = "gms.games.screen";
    static final String EXTRA_LEADERBOARD_ID = "gms.games.leaderboard_id";
    static final String SCREEN_ACHIEVEMENTS = "achievements";
    static final String SCREEN_LEADERBOARD = "leaderboard";
    static final String SCREEN_CAPTURE_OVERLAY = "capture_overlay";

    static Intent intent(Context context, String screen) {
        return new Intent(context, PlayGamesScreenActivity.class).putExtra(EXTRA_SCREEN, screen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        String leaderboard = getIntent().getStringExtra(EXTRA_LEADERBOARD_ID);
        view.setText("Play Games: " + getIntent().getStringExtra(EXTRA_SCREEN) + (leaderboard != null ? " " + leaderboard : ""));
        setContentView(view);
    }
}
