package id.pritafen.laguakustikoffline;

/**
 * All fields are set and fixTrackInfoStrings runs before dialog 2 is shown, so it reads fresh
 * values.
 */
final class Audio442749$17 implements TrackInfoListener {
    final Audio442749 audio;
    final AudioItem item;

    Audio442749$17(Audio442749 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.dismissOpenSslErrorDialog();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings. The shoutcast text is
        // always cleared.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fixTrackInfoStrings();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoAlertDialog();
        audio.showDialog(2);
    }
}
