/*
 * Created by Radio92975.trackInfoCallback for one item and called with the lookup's result.
 * Artist, album and year come from trackInfo when it is non-null, while the title and description
 * always come from the item.
 */
package net.mivorio.dev260045.app460951;

/**
 * Fills the activity's track info fields from the loaded info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Radio92975_TrackInfoCallback implements TrackInfoCallback {
    final Radio92975 radio;
    final AudioItem item;

    Radio92975_TrackInfoCallback(Radio92975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    /**
     * Shows a dialog with the track, artist etc.
     */
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // The lookup is ended before any field is written.
        radio.endTrackInfoLookup();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call, since this path carries no Shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        // The dialog is removed after updateTrackInfoView here, whereas the empty-info runnable
        // removes it before setting the fields.
        radio.removeTrackInfoDialog();
        radio.showDialog(2);
    }
}
