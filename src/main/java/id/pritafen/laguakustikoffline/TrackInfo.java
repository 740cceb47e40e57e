/*
 * Immutable holder of three metadata strings. The package-private constructor keeps creation
 * inside this package, as readTrackInfo does.
 */
package id.pritafen.laguakustikoffline;

/**
 * A track's metadata as read from its file. Each field is null when the file does not carry it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
