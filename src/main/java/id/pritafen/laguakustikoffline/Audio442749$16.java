package id.pritafen.laguakustikoffline;

/**
 * Passes the item captured at construction into the shoutcast result.
 */
final class Audio442749$16 implements ShoutcastInfoTask.Callback {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749$16(Audio442749 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String result, int i) {
        // Codes -3 and -1 both keep the result text; any other code is ignored.
        if (i == -3) {
            audio.lastBadHtml = result;
        }
        if (i == -1) {
            audio.lastBadHtml = result;
        }
    }
}
