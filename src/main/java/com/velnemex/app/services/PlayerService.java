/*
 * Drives the player's state through NotificationHandler. onStartCommand plays the song at Config's
 * current position, and NotificationButtonsReceiver routes the buttons to play, pause, skip and
 * close. close also stops the service. mPlayerService is set in onCreate and cleared in onDestroy,
 * so it points at this instance only while it lives.
 */
package com.velnemex.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnemex.app.extras.Config;
import com.velnemex.app.extras.NotificationHandler;

public class PlayerService extends Service {

    /** The running player; null while none runs. */
    public static PlayerService mPlayerService;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayerService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        play();
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    /** Shows the current song of Config as playing. */
    public void play() {
        NotificationHandler.create();
        NotificationHandler.setPlay();
    }

    public void pause() {
        NotificationHandler.setPause();
    }

    /** Moves the current position by step and plays that song; at either end of the list nothing changes. */
    public void skip(int step) {
        int position = Config.getCurrentPosition() + step;
        // Example: with two songs at position 1, skip(1) gives 2, which is out of range, so the
        // tap changes nothing.
        if (position < 0 || position >= Config.getCurrentData().size()) return;

        // Enters the loading state before the position moves, then play creates the notification
        // again for the new song.
        NotificationHandler.disableButtons();
        Config.setCurrentPosition(position);
        play();
    }

    public void close() {
        NotificationHandler.delete();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mPlayerService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
