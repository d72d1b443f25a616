package net.mivorio.dev260045.app460951;

final class Radio93075$16 implements TrackInfoCallback {
    final Radio93075 radio;
    final AudioItem item;

    Radio93075$16(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio93075.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year instead of leaving the values from the
        // previous track.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are updated before showingTrackInfo is set, and refreshTrackInfoState runs
        // after it.
        Radio93075.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio93075.refreshTrackInfoState(radio);
        radio.showDialog(2);
    }
}
