/*
 * Binds one Audio442749 screen and one AudioItem to a ShoutcastInfoTask answer. A result is shown
 * for that item, and an I/O or missing-page error stores the stream address in the screen's
 * lastBadHtml.
 */
package id.pritafen.laguakustikoffline;

/**
 * Passes the item captured at construction into the shoutcast result.
 */
final class Audio442749_ShoutcastInfoCallback implements ShoutcastInfoTask.Callback {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749_ShoutcastInfoCallback(Audio442749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Uses the item captured when the task started, even if the screen has moved to another
        // track since.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // ERROR_IO and ERROR_NO_PAGE both keep the stream address; any other code is ignored.
        if (code == ShoutcastInfoTask.ERROR_IO) {
            audio.lastBadHtml = streamUrl;
        }
        if (code == ShoutcastInfoTask.ERROR_NO_PAGE) {
            audio.lastBadHtml = streamUrl;
        }
    }
}
