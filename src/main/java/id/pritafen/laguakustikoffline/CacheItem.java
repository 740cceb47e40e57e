/*
 * A plain mutable record that callers read and write field by field; empty() supplies the starting
 * values.
 */
package id.pritafen.laguakustikoffline;

/**
 * One record of an AudioCacheMap: what the cache knows of one track. fileName is the name of the
 * downloaded file inside the map's directory (null when there is none); progress is the track's
 * stored position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName;
    /**
     * Starts at NONE, so a record made by empty() reads as not cached until a caller changes it.
     */
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh record with nothing cached, for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
