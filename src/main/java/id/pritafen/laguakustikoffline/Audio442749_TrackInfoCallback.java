/*
 * Fills the Audio442749 screen's track-info fields from the captured item and the metadata result.
 * It then swaps the progress dialog for the track info dialog.
 */
package id.pritafen.laguakustikoffline;

/**
 * All fields are set and fixTrackInfoStrings runs before the track info dialog is shown, so it
 * reads fresh values.
 */
final class Audio442749_TrackInfoCallback implements TrackInfoListener {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749_TrackInfoCallback(Audio442749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed first, so it is gone before the info dialog opens.
        audio.removeDialog(Audio442749.DIALOG_GET_TRACK_INFO);
        audio.dismissOpenSslErrorDialog();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings. The shoutcast text is
        // always cleared.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the metadata.
        audio.trackInfoDescription = item.description;
        audio.fixTrackInfoStrings();
        audio.showingTrackInfo = true;
        // Any older track info alert is closed only after the fields are set, just before the new
        // dialog opens.
        audio.dismissTrackInfoAlertDialog();
        audio.showDialog(Audio442749.DIALOG_TRACK_INFO);
    }
}
