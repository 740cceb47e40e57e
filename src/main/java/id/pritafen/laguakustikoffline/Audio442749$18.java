package id.pritafen.laguakustikoffline;

/**
 * Same as the null-result path of the listener, except the track info alert is dismissed before
 * the fields are set.
 */
final class Audio442749$18 implements Runnable {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749$18(Audio442749 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissOpenSslErrorDialog();
        audio.dismissTrackInfoAlertDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fixTrackInfoStrings();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
