/*
 * Callback for a track info lookup made for one item of a Radio93079. It closes dialog 3, fills
 * the activity's fields from the result and the item's text, and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

/**
 * Fills the radio's track info fields for one item, then shows dialog 2.
 */
final class Radio93079_TrackInfoCallback
implements TrackInfoCallback {
    final Radio93079 radio;
    final AudioItem item;

    Radio93079_TrackInfoCallback(Radio93079 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // trackInfoTask is cleared before the fields are written, while pendingTrackItem is
        // cleared only after them, just before the dialog opens.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast text is always blank on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
