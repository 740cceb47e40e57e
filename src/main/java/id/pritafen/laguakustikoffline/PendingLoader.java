/*
 * Declares no methods of its own; it only groups StatusListener, the callback through which record
 * changes are announced.
 */
package id.pritafen.laguakustikoffline;

/**
 * Implemented by the part that keeps the screens' cache records (AudioCacheService).
 */
public interface PendingLoader {

    /**
     * Told of every change to a record, with the record's URI and its state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
