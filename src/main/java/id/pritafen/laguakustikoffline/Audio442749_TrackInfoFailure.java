/*
 * Runnable for the Audio442749 screen when track info can't be read. It changes no track-info
 * field and opens no info dialog.
 */
package id.pritafen.laguakustikoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports failure with a long toast.
 */
final class Audio442749_TrackInfoFailure implements Runnable {
    final Audio442749 audio;

    Audio442749_TrackInfoFailure(Audio442749 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio442749.DIALOG_GET_TRACK_INFO);
        // The screen itself serves as the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
