/*
 * Describes one track: its kind (Type), its location (uri) and the texts shown for it.
 * Type.fromString turns playlist type strings into types. isDownloadable and isAsset decide how
 * the track is fetched, and isSameItem and areSame decide whether two items are the same track.
 * Parceling writes and reads the fields in one fixed order.
 */
package id.pritafen.laguakustikoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so it survives an activity recreate and travels in
 * intents (SetRingtoneService, the track info dialog).
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from, read from the R.array.*_track_types strings: "asset", "url",
     * "stream" and "playlist".
     */
    public enum Type {
        /** A bundled file; uri is its asset path. */
        ASSET,
        /** A web audio file (http/https), downloadable. */
        WEB_FILE,
        /** A live stream (http), never downloaded. */
        LIVE_STREAM,
        /** An .m3u list naming tracks; Playlist.Builder puts its tracks in its place. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track-type string to its type. A missing or unknown string counts as an asset.
         */
        public static Type fromString(String s) {
            // For example, " Stream " is trimmed and lowercased to "stream", giving LIVE_STREAM;
            // null becomes "" and so ASSET.
            String t = s == null ? "" : s.trim().toLowerCase();
            switch (t) {
                case "url":
                    return WEB_FILE;
                case "stream":
                    return LIVE_STREAM;
                case "playlist":
                    return PLAYLIST;
                default:
                    return ASSET;
            }
        }
    }

    /**
     * The constructor leaves album, artist and year null; they are filled in later.
     */
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so type is never null after construction, which writeToParcel
        // relies on.
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * An item that matches no track, for comparisons when no track is current.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * True when uri is an http or https address.
     */
    public boolean isWebUrl() {
        return isWebUrl(uri);
    }

    static boolean isWebUrl(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Only web audio files can be downloaded: assets are already here, streams never end.
     */
    public boolean isDownloadable() {
        // Both tests must pass: a WEB_FILE whose uri is not http(s) is not downloadable.
        return type == Type.WEB_FILE && isWebUrl();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Same type, uri and title.
     */
    public boolean isSameItem(AudioItem other) {
        // Description, album, artist and year are ignored, and TextUtils.equals treats two nulls
        // as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Two nulls are the same; a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /**
     * Reads in exactly the order writeToParcel writes; valueOf throws on a name that is no Type.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        // The enum's name is written, and the constructor reads it back with Type.valueOf.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
