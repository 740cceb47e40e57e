/*
 * Shows the track info dialog for the captured item from its title and description alone. Artist,
 * album, year and shoutcast text are left blank.
 */
package id.pritafen.laguakustikoffline;

/**
 * Same as the null-result path of the listener, except the track info alert is dismissed before
 * the fields are set.
 */
final class Audio442749_TrackInfoWithoutMetadata implements Runnable {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749_TrackInfoWithoutMetadata(Audio442749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress, SSL error and older alert dialogs all close before any field changes.
        audio.removeDialog(Audio442749.DIALOG_GET_TRACK_INFO);
        audio.dismissOpenSslErrorDialog();
        audio.dismissTrackInfoAlertDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set, so it sees the final values, and before showDialog, which
        // displays them.
        audio.fixTrackInfoStrings();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio442749.DIALOG_TRACK_INFO);
    }
}
