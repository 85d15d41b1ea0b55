/*
 * The helpers work through Robolectric shadows. The shadow NotificationManager yields the shown
 * notification, and RemoteViews are applied to a FrameLayout to get real views to read or click.
 * Broadcasts and image loads are only queued, so callers idle the main looper, and awaitImage
 * polls until artwork arrives. Config and NotificationHandler are static, so launch resets what
 * they keep before every start.
 */
package com.velnemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velnemex.app.Pojo.Song;
import com.velnemex.app.extras.Config;
import com.velnemex.app.extras.NotificationHandler;
import com.velnemex.app.services.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start. Robolectric stands in for Android here, and this class does the host's part: it
 * launches ActivityMain with the songs given in -Dsongs="id|Song|Artist|Album|imageUrl;...", creates
 * the service that ActivityMain started, taps the notification as -Dtaps="pause,play,next,prev,close,open"
 * says, and prints what is shown after each step. The tests join the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The cast requires the running application to be a MainApplication.
     */
    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches ActivityMain over these songs and, as Android would, creates the service that it started. */
    static ActivityController<ActivityMain> launch(Song... songs) {
        // Copies into an ArrayList, because Arrays.asList gives a fixed-size list backed by the
        // varargs array.
        Config.setCurrentData(new ArrayList<>(Arrays.asList(songs)));
        // Config is static, so each launch sets the position itself instead of keeping one left by
        // an earlier run.
        Config.setCurrentPosition(0);
        // A new process starts without the manager of an earlier one.
        NotificationHandler.mNotificationManager = null;
        // setup runs the activity through create, start and resume, so onCreate makes its
        // startService call here.
        ActivityController<ActivityMain> activity = Robolectric.buildActivity(ActivityMain.class).setup();
        // Robolectric only records startService, so the recorded intent is taken here. With no
        // songs nothing was recorded, it is null, and no service runs.
        Intent service = shadowOf(app()).getNextStartedService();
        // create sets mPlayerService, and startCommand with flags 0 and start id 1 runs
        // onStartCommand, which calls play.
        if (service != null) Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        return activity;
    }

    /** The player notification that is shown, or null. */
    static Notification shown() {
        // Null once the notification has been removed, which the tap loop and the close test rely
        // on.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(NotificationHandler.NOTIFICATION_ID);
    }

    /** What the views show, as the system would draw them. */
    static View draw(RemoteViews views) {
        // The FrameLayout serves only as the parent for inflation; the returned views are detached
        // and are rebuilt from the RemoteViews on every call.
        return views.apply(app(), new FrameLayout(app()));
    }

    /** A person's tap on the view with this id, then the broadcast that it sends arrives. */
    static void tap(RemoteViews views, int id) {
        // The click only queues the button's broadcast; idling the main looper delivers it to
        // NotificationButtonsReceiver before this returns.
        draw(views).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the app from the notification's body, as Android hands the intent to the running ActivityMain. */
    static void open(ActivityController<ActivityMain> activity) throws Exception {
        // Sends the notification's content intent, then passes the activity intent it recorded to
        // newIntent, so onNewIntent runs on the existing ActivityMain and no second one is
        // created.
        shown().contentIntent.send();
        activity.newIntent(shadowOf(app()).getNextStartedActivity());
    }

    static Bitmap image() {
        Notification notification = shown();
        if (notification == null) return null;
        // Reads not_image from the expanded layout; any drawable that is not a BitmapDrawable, or
        // none at all, counts as no image.
        Drawable drawable = ((ImageView) draw(notification.bigContentView).findViewById(R.id.not_image)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Lets Glide's work arrive, for 5 s at most, until not_image shows a bitmap other than old. */
    static Bitmap awaitImage(Bitmap old) throws InterruptedException {
        // Checks every 100 ms for up to 5000 ms, idling the main looper each time so posted image
        // results land in the notification.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = image();
            // Compares references, so any new Bitmap object counts as a change. Passing the
            // previous song's bitmap therefore skips a stale image, and null accepts the first
            // image.
            if (bitmap != null && bitmap != old) return bitmap;
        }
        // On timeout returns whatever is shown, which may be null or still old.
        return image();
    }

    @Test
    public void start() throws Exception {
        List<Song> songs = new ArrayList<>();
        for (String song : System.getProperty("songs", "").split(";")) {
            // Padding with four bars and splitting with limit -1 always gives at least five
            // fields. Example: "1|A|B" becomes "1|A|B||||", which splits into seven fields, so
            // album and image are empty.
            String[] field = (song + "||||").split("\\|", -1);
            // An empty entry, as from a missing -Dsongs or a trailing ';', adds no song. With no
            // songs, nothing is shown and the tap loop stops at once.
            if (!song.isEmpty()) songs.add(new Song(field[0], field[1], field[2], field[3], field[4]));
        }
        ActivityController<ActivityMain> activity = launch(songs.toArray(new Song[0]));
        awaitImage(null);
        print("start", activity);

        List<String> buttons = Arrays.asList("close", "play", "pause", "next", "prev");
        // Parallel to buttons: the index of a tap's name picks the view id to click.
        int[] ids = {R.id.not_close, R.id.not_play, R.id.not_pause, R.id.not_next, R.id.not_prev};
        for (String tap : System.getProperty("taps", "").split(",")) {
            // Once close has removed the notification, later taps are not run.
            if (shown() == null) break;
            if (tap.equals("open")) open(activity);
            else if (buttons.contains(tap)) {
                Bitmap old = image();
                tap(shown().bigContentView, ids[buttons.indexOf(tap)]);
                // Only next and prev change the song, so only they must wait for a bitmap
                // different from the one shown before the tap.
                awaitImage(tap.equals("next") || tap.equals("prev") ? old : null);
            } else continue;
            print(tap, activity);
        }
    }

    private static void print(String step, ActivityController<ActivityMain> activity) {
        StringBuilder out = new StringBuilder(step + ": ");
        Notification notification = shown();
        if (notification == null) out.append("no notification shown");
        else {
            out.append('"').append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" shows");
            texts(draw(notification.bigContentView), out);
            Bitmap bitmap = image();
            out.append(bitmap == null ? " no image" : " image " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        TextView bigPlayer = activity.get().findViewById(R.id.big_player);
        if (bigPlayer.getVisibility() == View.VISIBLE) out.append("; big player: ").append(bigPlayer.getText());
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden views and everything inside them are left out of the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        // Disabled text views are marked " off", so the loading state's greyed buttons show in the
        // output.
        if (view instanceof TextView) out.append(" [").append(((TextView) view).getText()).append(view.isEnabled() ? "]" : " off]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
