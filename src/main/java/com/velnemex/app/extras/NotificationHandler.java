/*
 * Shows the music player's notification for the playback service, with a collapsed and an expanded
 * custom layout whose buttons broadcast close, play, pause, next and previous actions to
 * NotificationButtonsReceiver. The notification, its builder, both RemoteViews and the manager are
 * static objects shared by every call. Each is built on first use, and rebuilt when its getter is
 * passed true. create() builds everything for the current song in Config and posts it through
 * PlayerService as a foreground notification. setPlay, setPause and disableButtons then switch
 * which buttons are visible and repost it, and delete removes it. A flag kept in Config's
 * preferences records whether the notification is live, and setPause and disableButtons do nothing
 * while it is false.
 */
package com.velnemex.app.extras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.velnemex.app.ActivityMain;
import com.velnemex.app.MainApplication;
import com.velnemex.app.Pojo.Song;
import com.velnemex.app.R;
import com.velnemex.app.receiver.NotificationButtonsReceiver;
import com.velnemex.app.services.PlayerService;

public class NotificationHandler {

    /**
     * Used for the channel on Android O and later, and passed to the builder on every version.
     */
    private static String  CHANNEL_ID   = "com.velnemex.app.01";

    /**
     * Expanded layout. Visibility calls made on it build up on the same object until
     * getBigRemoteViews(true) replaces it.
     */
    private static RemoteViews  mBigRemoteViews;
    private static RemoteViews  mSmallRemoteViews;

    public static Notification  mNotification;
    /**
     * Glide target of the latest image load. Each setupUIPlayer call replaces it.
     */
    private static NotificationTarget    notificationTarget;
    /**
     * Preference key; the concatenation gives "NOTIFICATION.ROMANTICA.CREATE". If the text
     * changes, values stored under the old key are no longer read and getCreate falls back to
     * false.
     */
    private static final   String NOTIFICATION_CREATE = "NOTIFICATION."+ "romantica".toUpperCase()+".CREATE";
    /**
     * The same ID goes to startForeground, notify, cancel and every NotificationTarget, so each
     * post replaces this one notification instead of adding another.
     */
    public static final Integer NOTIFICATION_ID       = 1;
    public static NotificationCompat.Builder mNotificationBuilder;
    public static NotificationManagerCompat mNotificationManager;
    private static int           PRIORITY_HIGH        = 1;
    private static boolean create = false;

    /**
     * Stored through Config.getPreference() and read back by getCreate with false as the default.
     */
    private static void setCreate (boolean created) {
        Config.getPreference().putBoolean(NOTIFICATION_CREATE,created);
    }
    private static boolean getCreate () {
        return Config.getPreference().getBoolean(NOTIFICATION_CREATE,false);
    }

    private static Notification getNotification () { return getNotification(false); }
    /**
     * With true, the cached notification and its builder are both dropped and built again from the
     * current song. With false, the cached notification is returned, and it is built only if none
     * exists yet.
     */
    private static Notification getNotification (boolean update) {
        if (mNotification == null || update)
            mNotification = getNotificationBuilder(update).build();

        return mNotification;
    }

    private static NotificationCompat.Builder getNotificationBuilder () {
        return getNotificationBuilder(false);
    }
    private static NotificationCompat.Builder getNotificationBuilder (boolean update) {
        if (mNotificationBuilder == null || update)
            mNotificationBuilder = createNotificationBuilder();

        return mNotificationBuilder;
    }

    /**
     * Created once from the application context. delete checks that context before it calls here.
     */
    private static NotificationManagerCompat getNotificationManager () {
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(MainApplication.getAppContext());

        return mNotificationManager;
    }

    private static RemoteViews getSmallRemoteViews () { return getSmallRemoteViews(false);}
    /**
     * The field is set before initSmallRemoteViews runs. That way the getSmallRemoteViews() calls
     * inside it, and the nested builder that getNotification() may create, get this same object
     * instead of building another one and recursing.
     */
    private static RemoteViews getSmallRemoteViews (boolean updateData) {
        if (mSmallRemoteViews == null || updateData) {
            mSmallRemoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.notification_small_player);
            initSmallRemoteViews();
        }

        return mSmallRemoteViews;
    }

    private static RemoteViews getBigRemoteViews () { return getBigRemoteViews(false);}
    /**
     * As with the small views, the field is set before initBigRemoteViews so that the getter calls
     * inside it return this object.
     */
    private static RemoteViews getBigRemoteViews (boolean updateData) {
        if (mBigRemoteViews == null || updateData) {
            mBigRemoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.notification_big_player);
            initBigRemoteViews();
        }

        return mBigRemoteViews;
    }

    /**
     * Binds each button to its broadcast, then sets the loading state: spinner shown, play and
     * pause hidden until setPlay or setPause runs, previous enabled. Song data is filled in last.
     */
    private static void initSmallRemoteViews () {
        //Close notification
        Intent intentClose = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.CLOSE");
        // Every broadcast here uses request code 0 and flags 0. They stay separate PendingIntents
        // because their intent actions differ, and the action is part of intent matching.
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentClose, 0);
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_close, pendingCloseIntent);

        //Play notification
        Intent intentPlay = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PLAY");
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPlay, 0);
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_play, pendingPlayIntent);

        //Pause notification
        Intent intentPause = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PAUSE");
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPause, 0);
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_pause, pendingPauseIntent);

        //Next notification
        Intent intentNext = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.NEXT");
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentNext, 0);
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_next, pendingNextIntent);

        //Previous notification
        Intent intentPrevious = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PREVIOUS");
        PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPrevious, 0);
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_prev, pendingPreviousIntent);

        getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
        getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
        getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
        getSmallRemoteViews().setViewVisibility(R.id.not_prev, View.VISIBLE);
        getSmallRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);

        setupUIPlayer(getSmallRemoteViews());
    }

    /**
     * Below JELLY_BEAN nothing is bound or filled in. Every caller checks the same version before
     * it attaches these views as bigContentView.
     */
    private static void initBigRemoteViews () {
        //Old device support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //Close notification
            Intent intentClose = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.CLOSE");
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentClose, 0);
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_close, pendingCloseIntent);

            //Play notification
            Intent intentPlay = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PLAY");
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPlay, 0);
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_play, pendingPlayIntent);

            //Pause notification
            Intent intentPause = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PAUSE");
            PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPause, 0);
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_pause, pendingPauseIntent);

            //Next notification
            Intent intentNext = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.NEXT");
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentNext, 0);
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_next, pendingNextIntent);

            //Previous notification
            Intent intentPrevious = new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction("com.velnemex.app.notification.PREVIOUS");
            PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, intentPrevious, 0);
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_prev, pendingPreviousIntent);

            // Same loading state as the small layout, and here both next and previous start in
            // their enabled form.
            getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
            getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
            getBigRemoteViews().setViewVisibility(R.id.not_next, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_next_disabled, View.GONE);
            getBigRemoteViews().setViewVisibility(R.id.not_prev, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);

            setupUIPlayer(getBigRemoteViews());
        }
    }

    private static void setupUIPlayer (RemoteViews view) {
        // Requires Config's current list to hold an entry at the current position, otherwise get
        // throws. create() does not catch that.
        Song song = Config.getCurrentData().get(Config.getCurrentPosition());

        view.setTextViewText(R.id.not_song, song.getSong());
        // The album line is shown only when the text is non-null and non-empty. Otherwise it is
        // hidden and its text cleared, so an album from an earlier song cannot remain.
        if(song.getAlbum() != null && song.getAlbum().length() != 0) {
            view.setViewVisibility(R.id.not_album, View.VISIBLE);
            view.setTextViewText(R.id.not_album, song.getAlbum());
        } else {
            view.setViewVisibility(R.id.not_album, View.GONE);
            view.setTextViewText(R.id.not_album, "");
        }

        view.setTextViewText(R.id.not_artist, song.getArtist());

        // The choice rests on the song ID, not the image field. For example, an ID of "" loads the
        // bundled default image; any other ID loads getImage() as a URL.
        if(!song.getId().equals("")) putImageRemoteView(MainApplication.getAppContext(), view, song.getImage());
        else putDefaultImageRemoteView(MainApplication.getAppContext(), view);
    }

    private static void putDefaultImageRemoteView (Context context, RemoteViews view) {
        try {
            // Once the bitmap is ready, the target sets it on R.id.not_image and posts
            // getNotification() under NOTIFICATION_ID. The load is asynchronous, so this method
            // returns before the image shows. Any exception is printed and dropped, and the image
            // is left as it was.
            notificationTarget = new NotificationTarget(context, R.id.not_image, view, getNotification(), NOTIFICATION_ID);

            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(R.drawable.ic_music_default)
                    .into(notificationTarget);
        } catch (Exception e) {e.printStackTrace();}
    }

    private static void putImageRemoteView (final Context context, final RemoteViews view, String imageUrl) {
        try {
            // The placeholder is the same default drawable, so it shows while the URL loads.
            notificationTarget = new NotificationTarget(context, R.id.not_image, view, getNotification(), NOTIFICATION_ID);

            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_music_default))
                    .into(notificationTarget);
        } catch (Exception e) {e.printStackTrace();}
    }

    private static NotificationCompat.Builder createNotificationBuilder () {
        // Same precondition on Config's current list and position as setupUIPlayer.
        Song song = Config.getCurrentData().get(Config.getCurrentPosition());

        Intent resultIntent = new Intent(MainApplication.getAppContext(), ActivityMain.class);
        resultIntent.putExtra(Config.SHOWBIGPLAYER, true);
        // CLEAR_TOP with SINGLE_TOP reuses a running ActivityMain instead of stacking a new one.
        // FLAG_UPDATE_CURRENT puts the new extras into the existing PendingIntent with request
        // code 0.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.getAppContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels are required from Android O. Creating a channel whose ID already exists does
        // not reset its settings. A null sound keeps the many reposts from play and pause silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name        = "romantica_chanel_name";
            String description       = "romantica_chanel_description";
            int importance           = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);

            MainApplication.getAppContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Ongoing with auto-cancel off keeps the notification in place when it is tapped. The
        // title, text and ticker join song and artist, for example "Song A" and "Band B" become
        // "Song A - Band B". setContent gets whatever small views are cached at this moment.
        return new NotificationCompat.Builder(MainApplication.getAppContext(), CHANNEL_ID)
                .setWhen(System.currentTimeMillis())
                .setContent(getSmallRemoteViews())
                .setContentText(song.getSong() + " - " + song.getArtist())
                .setContentTitle(song.getSong() + " - " + song.getArtist())
                .setSmallIcon(R.drawable.ic_music_box)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(song.getSong() + " - " + song.getArtist())
                .setContentIntent(pendingIntent);
    }

    /**
     * Unlike the other public methods, this has no try block, so a null
     * PlayerService.mPlayerService or an empty song list throws to the caller. The flag is set
     * before anything is built, so later setPause and disableButtons calls act.
     */
    public static Notification create () {
        Config.imageToLoad = 2;
        setCreate(true);

        // The notification is rebuilt before the views are filled in because setupUIPlayer hands
        // getNotification() to the Glide target, which posts that object under NOTIFICATION_ID
        // when the image arrives.
        // Fresh views keep their actions from piling up on the ones of earlier songs; the
        // notification is pointed at them.
        getNotification(true).flags |= Notification.FLAG_NO_CLEAR;
        getNotification().contentView = getSmallRemoteViews(true);
        // Called for its side effect: fresh expanded views for the new song, which start their own
        // image load.
        getBigRemoteViews(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) getNotification().bigContentView = getBigRemoteViews();
        // Posts the notification and promotes the service to the foreground. The returned object
        // is the same one that was posted.
        PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
        return getNotification();
    }

    /**
     * Only acts while the flag is set. Play is shown and pause and the spinner are hidden on both
     * layouts, then the notification is posted again.
     */
    public static void setPause () {
        try {
            if (getCreate()) {
                // Rebuilding takes the title and text from the current song again. The custom
                // views keep their earlier content, plus the visibility changes below.
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.VISIBLE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);

                    getNotification().bigContentView = getBigRemoteViews();
                }

                // startForeground with the same ID replaces the posted notification.
                PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Shows pause in place of play and hides the spinner. The flag is stored as true first, so
     * this works even before create has run.
     */
    public static void setPlay () {
        try {
            setCreate(true);

            if (getCreate()) {
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.VISIBLE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);
                    getNotification().bigContentView = getBigRemoteViews();
                }

                PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Shows the loading state. Play, pause and previous are hidden on the small layout. On the big
     * layout, next and previous switch to their disabled versions.
     */
    public static void disableButtons () {
        try {
            if (getCreate()) {
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                getSmallRemoteViews().setViewVisibility(R.id.not_prev, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_next, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_next_disabled, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_prev, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.VISIBLE);

                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
                    getNotification().bigContentView = getBigRemoteViews();
                }

                // stopForeground(false) ends foreground status but leaves the notification
                // showing. The updated one is then posted through the manager, since
                // startForeground is not called here.
                PlayerService.mPlayerService.stopForeground(false);
                getNotificationManager().notify(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The flag is cleared first, so later setPause and disableButtons calls skip.
     * stopForeground(true) removes the notification; cancel runs too, but only when an application
     * context exists for the manager to be built from.
     */
    public static void delete () {
        try {
            setCreate(false);
            PlayerService.mPlayerService.stopForeground(true);

            if (MainApplication.getAppContext() != null) {
                getNotificationManager().cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {e.printStackTrace();}
    }
}
