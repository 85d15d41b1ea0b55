/*
 * Keeps process-wide static player state: the song list and the index of the current song.
 * ActivityMain and PlayerService read this state, and AppStart.launch sets it.
 */
package com.velnemex.app.extras;

import com.velnemex.app.MainApplication;
import com.velnemex.app.Pojo.Song;

import java.util.ArrayList;
import java.util.List;

public class Config {

    /** Extra of the intent that opens ActivityMain: true shows its big player. */
    public static final String SHOWBIGPLAYER = "com.velnemex.app.SHOWBIGPLAYER";

    public static int imageToLoad;

    private static List<Song> currentData = new ArrayList<>();
    /**
     * Starts at 0, and PlayerService.skip moves it only to indexes inside the list.
     */
    private static int currentPosition;

    /**
     * Builds a new Preference on every call over the saved application context, so
     * MainApplication.onCreate must have run first.
     */
    public static Preference getPreference () {
        return new Preference(MainApplication.getAppContext());
    }

    public static List<Song> getCurrentData () { return currentData; }
    public static void setCurrentData (List<Song> data) { currentData = data; }

    public static int getCurrentPosition () { return currentPosition; }
    public static void setCurrentPosition (int position) { currentPosition = position; }
}
