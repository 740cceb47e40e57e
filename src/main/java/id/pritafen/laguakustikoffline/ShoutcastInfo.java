/*
 * Holds one parsed status in fields that can't change after construction. ShoutcastInfoTask builds
 * instances through the package-private constructor, and it returns empty() after any failure, so
 * receivers always get a non-null value.
 */
package id.pritafen.laguakustikoffline;

/**
 * A Shoutcast server's status, as its 7.html page gives it. empty() is the one shared instance
 * that stands for "no status"; callers compare with it by reference.
 */
public class ShoutcastInfo {
    /**
     * All counts are zero and the title is empty, so "no status" reads as off air with no
     * listeners.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, "");

    /** 0 when no source is on air, otherwise on air. */
    public final int status;
    public final int currentListeners;
    /**
     * The server's listener limit, shown beside the current count. The page has one limit, so
     * this equals maxListeners.
     */
    public final int listenerCapacity;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the page's field order: status comes before current
     * listeners, and unique listeners are not kept.
     */
    ShoutcastInfo(int status, int currentListeners, int peakListeners, int maxListeners,
                  int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerCapacity = maxListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing; empty when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
