/*
 * Reads track metadata off the main thread. doInBackground points a MediaMetadataRetriever at the
 * address and passes it to readTrackInfo, and onPostExecute hands the resulting TrackInfo to the
 * listener.
 */
package id.pritafen.laguakustikoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a web audio file from its address.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The headers form is the one that reads from a network address.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // An address that can't be reached or read has no metadata to show.
            e.printStackTrace();
            // The listener then receives null, with the failed flag set.
            failed = true;
            return null;
        } finally {
            // The retriever is released on both the success and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when the address could not be read.
        listener.onTrackInfo(info);
    }
}
