/*
 * Turns the notification buttons' broadcast actions into calls on the running PlayerService,
 * reached only through its static mPlayerService. Next and previous become skip(1) and skip(-1),
 * and the service itself checks the list bounds.
 */
package com.velnemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnemex.app.services.PlayerService;

/** Takes the broadcasts of the notification's buttons and hands each to the running player. */
public class NotificationButtonsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerService player = PlayerService.mPlayerService;
        // A switch on a null string throws, so an intent without an action must return here, as
        // must a broadcast that arrives with no service running.
        if (player == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "com.velnemex.app.notification.PAUSE":    player.pause(); break;
            case "com.velnemex.app.notification.PLAY":     player.play(); break;
            case "com.velnemex.app.notification.NEXT":     player.skip(1); break;
            case "com.velnemex.app.notification.PREVIOUS": player.skip(-1); break;
            case "com.velnemex.app.notification.CLOSE":    player.close(); break;
        }
    }
}
