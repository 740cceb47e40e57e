/*
 * Lists the states a playlist request can be in: loading, expanding and saving each have
 * in-progress, done and error states, loading and expanding can be cancelled, and UNKNOWN and
 * NOT_FOUND cover the rest.
 */
package id.pritafen.laguakustikoffline;

/**
 * State of a PlaylistManager's last request. The managers store its name in their preferences
 * and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the age asked for. */
    FRESH,
    /** Read, but older than the age asked for (or dated in the future). */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
