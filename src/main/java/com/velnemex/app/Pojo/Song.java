/*
 * Holds one song's id, title, artist, album and image reference as strings. The fields are set
 * only in the constructor and have getters alone, so a Song never changes once built.
 */
package com.velnemex.app.Pojo;

public class Song {

    private String id;
    private String song;
    private String artist;
    private String album;
    private String image;

    public Song (String id, String song, String artist, String album, String image) {
        this.id     = id;
        this.song   = song;
        this.artist = artist;
        this.album  = album;
        this.image  = image;
    }

    public String getId () { return id; }
    public String getSong () { return song; }
    public String getArtist () { return artist; }
    public String getAlbum () { return album; }
    public String getImage () { return image; }
}
