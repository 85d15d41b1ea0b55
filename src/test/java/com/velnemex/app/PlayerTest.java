/*
 * Each test starts the app through AppStart.launch, so the service runs as it would after
 * ActivityMain starts it. Tests then tap the notification's own buttons and check the shown
 * notification: flags, texts, which views show, and its parcelled size. The artwork test serves a
 * real PNG from a local HTTP server and counts the requests, to see which song fetches it.
 */
package com.velnemex.app;

import static com.velnemex.app.AppStart.awaitImage;
import static com.velnemex.app.AppStart.draw;
import static com.velnemex.app.AppStart.launch;
import static com.velnemex.app.AppStart.shown;
import static com.velnemex.app.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velnemex.app.Pojo.Song;
import com.velnemex.app.extras.Config;
import com.velnemex.app.extras.NotificationHandler;
import com.velnemex.app.services.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** The player's jobs, each run from the app's start and driven through the notification's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Both songs have empty ids and images, and SECOND also has an empty album, which the
     * album-row test relies on.
     */
    private static final Song FIRST  = new Song("", "Song", "Artist", "Album", "");
    private static final Song SECOND = new Song("", "Other", "Singer", "", "");

    /**
     * Reads visibility from the expanded layout only.
     */
    private static int visibility(Notification notification, int id) {
        return draw(notification.bigContentView).findViewById(id).getVisibility();
    }

    private static String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startPlaysTheCurrentSongInTheForeground() {
        launch(FIRST, SECOND);

        Notification notification = shown();
        ShadowService service = shadowOf(PlayerService.mPlayerService);
        // assertSame requires the shown notification to be the exact object passed to
        // startForeground, not merely an equal one.
        assertSame(notification, service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());
        assertEquals("Song - Artist", title());
        assertEquals("Song - Artist", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        // The compact and the expanded layout must each show the album, the artist and the
        // playing-state buttons.
        for (View view : new View[] {draw(notification.contentView), draw(notification.bigContentView)}) {
            assertEquals("Album", ((TextView) view.findViewById(R.id.not_album)).getText().toString());
            assertEquals("Artist", ((TextView) view.findViewById(R.id.not_artist)).getText().toString());
            assertEquals(View.VISIBLE, view.findViewById(R.id.not_pause).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.not_play).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.not_loading_song).getVisibility());
        }
    }

    @Test
    public void emptyAlbumHidesTheAlbumRow() {
        launch(SECOND);
        // SECOND's album is "", so its album row is expected to be GONE.
        assertEquals(View.GONE, visibility(shown(), R.id.not_album));
    }

    @Test
    public void pauseAndPlaySwitchTheButtons() {
        launch(FIRST);

        tap(shown().bigContentView, R.id.not_pause);
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_play));
        assertEquals(View.GONE, visibility(shown(), R.id.not_pause));

        // Plays from the compact layout after pausing from the expanded one, so both layouts must
        // carry working buttons.
        tap(shown().contentView, R.id.not_play);
        assertEquals(View.GONE, visibility(shown(), R.id.not_play));
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_pause));
    }

    /**
     * Measures the views by writing them to a Parcel. Example: if each update added its actions to
     * the same RemoteViews, the size after next then prev would exceed the size measured at start.
     */
    private static int size(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    @Test
    public void nextAndPreviousMoveWithinTheList() throws Exception {
        launch(FIRST, SECOND);
        // Waits for the artwork first, so both size measurements see views with an image set.
        awaitImage(null);
        int size = size(shown().contentView);

        tap(shown().bigContentView, R.id.not_next);
        assertEquals("Other - Singer", title());
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_pause));
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_next));

        // A second next at the last index must leave position 1 and the title unchanged.
        tap(shown().bigContentView, R.id.not_next);
        assertEquals(1, Config.getCurrentPosition());
        assertEquals("Other - Singer", title());

        tap(shown().contentView, R.id.not_prev);
        assertEquals("Song - Artist", title());
        // Waits for the first song's artwork again before comparing sizes.
        awaitImage(null);
        assertEquals(size, size(shown().contentView));
    }

    @Test
    public void loadingStateLeavesTheForegroundButKeepsTheNotification() {
        launch(FIRST, SECOND);

        // Called directly, without skip, so the loading state is checked on its own: foreground
        // stops, yet the notification stays.
        NotificationHandler.disableButtons();
        assertTrue(shadowOf(PlayerService.mPlayerService).isForegroundStopped());
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_loading_song));
        assertEquals(View.VISIBLE, visibility(shown(), R.id.not_next_disabled));
        assertEquals(View.GONE, visibility(shown(), R.id.not_next));
    }

    @Test
    public void closeRemovesTheNotificationForGood() {
        launch(FIRST);
        ShadowService service = shadowOf(PlayerService.mPlayerService);

        tap(shown().bigContentView, R.id.not_close);
        assertNull(shown());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());

        // After close, neither a pause nor the loading state may bring the notification back.
        NotificationHandler.setPause();
        NotificationHandler.disableButtons();
        assertNull(shown());
    }

    @Test
    public void artworkComesFromTheSongsImageOrTheDefault() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_music_box.png"));
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
            launch(new Song("7", "Song", "Artist", "Album", url), new Song("", "Other", "Singer", "", url));

            // Passing the bitmap shown at launch waits for a different one, the downloaded image,
            // which the test expects to be 24 pixels wide.
            Bitmap art = awaitImage(AppStart.image());
            assertEquals(24, art.getWidth());
            assertEquals(1, requests.get());

            tap(shown().bigContentView, R.id.not_next);
            // SECOND uses the same URL but has an empty id. It must show a 64-wide image and cause
            // no second request, so it never shows the served file.
            assertEquals(64, awaitImage(art).getWidth());
            assertEquals(1, requests.get());
        } finally {
            // Stops at once, and in finally so a failed assertion does not leave the server
            // running.
            server.stop(0);
        }
    }

    @Test
    public void openShowsTheBigPlayerWithTheCurrentSong() throws Exception {
        ActivityController<ActivityMain> activity = launch(FIRST, SECOND);
        TextView bigPlayer = activity.get().findViewById(R.id.big_player);
        // The launch intent has no SHOWBIGPLAYER extra, so the big player starts hidden.
        assertEquals(View.GONE, bigPlayer.getVisibility());

        // Moves to SECOND before opening, so the big player must show the current position and not
        // the first song.
        tap(shown().bigContentView, R.id.not_next);
        // The big player appears only if the notification's content intent carries SHOWBIGPLAYER
        // as true.
        AppStart.open(activity);
        assertEquals(View.VISIBLE, bigPlayer.getVisibility());
        assertEquals("Other - Singer", bigPlayer.getText().toString());
    }
}
