/*
 * Hosts the app's only screen. On creation it starts PlayerService when Config holds at least one
 * song, then shows or hides the big player. For the first intent and for every later one, the
 * SHOWBIGPLAYER extra decides, and the text comes from the song at Config's current position.
 */
package com.velnemex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnemex.app.Pojo.Song;
import com.velnemex.app.extras.Config;
import com.velnemex.app.services.PlayerService;

public class ActivityMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With an empty song list no service starts, so no notification appears either.
        if (!Config.getCurrentData().isEmpty()) startService(new Intent(this, PlayerService.class));
        showBigPlayer(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newer intent rather than the one that first launched the
        // activity.
        setIntent(intent);
        showBigPlayer(intent);
    }

    private void showBigPlayer(Intent intent) {
        TextView bigPlayer = findViewById(R.id.big_player);
        if (intent.getBooleanExtra(Config.SHOWBIGPLAYER, false)) {
            Song song = Config.getCurrentData().get(Config.getCurrentPosition());
            bigPlayer.setText(song.getSong() + " - " + song.getArtist());
            bigPlayer.setVisibility(View.VISIBLE);
        } else {
            bigPlayer.setVisibility(View.GONE);
        }
    }
}
