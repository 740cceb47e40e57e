/*
 * Base for AsyncTasks that read track metadata. The helpers let a task turn a retriever's tags
 * into a TrackInfo, with null meaning no tags, and then free the retriever. The failed flag tells
 * an unreadable file apart from one that was read without tags.
 */
package id.pritafen.laguakustikoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background fetch behind the track-info progress dialog. A screen keeps the running one so that
 * cancelling the dialog can cancel it; a cancelled task delivers no result.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Set when the file could not be read at all, as opposed to read without metadata. */
    boolean failed;

    /**
     * Reads artist, album and year from a retriever whose data source is set. Returns null when
     * the file has none of the three.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Only when all three are missing is the result null, which matches TrackInfoListener's
        // meaning of null. A single present field keeps the others as null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException here. The exception is printed and swallowed, so
            // cleanup never throws to the caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
