/*
 * Reads the metadata of one bundled audio file. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range and lets TrackInfoTask.readTrackInfo build the result, and onPostExecute
 * passes the result, or null after a failure, to the listener.
 */
package id.pritafen.laguakustikoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled audio file, given as an open asset descriptor,
 * which is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; the task expects exactly one.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length select the file's slice, since an asset descriptor can point
            // inside the packed APK rather than at a standalone file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't read has no metadata to show.
            e.printStackTrace();
            // failed is inherited from TrackInfoTask and is set together with the null result.
            failed = true;
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path. The task owns the
            // descriptor once it is passed in.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Also called with null after a failure, so the listener must accept null.
        listener.onTrackInfo(info);
    }
}
