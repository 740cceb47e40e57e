package id.pritafen.laguakustikoffline;

/**
 * Receives the result of an AssetInfoTask or StreamInfoTask on the main thread.
 */
public interface TrackInfoListener {
    /** @param info the track's metadata, or null when none could be read */
    void onTrackInfo(TrackInfo info);
}
