package id.pritafen.laguakustikoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast.
 */
final class Audio442749$19 implements Runnable {
    final Audio442749 audio;

    Audio442749$19(Audio442749 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
