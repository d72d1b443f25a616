/*
 * Callback for a track info lookup made for one item of a Radio93075. It closes dialog 3, stops
 * the refresh spin, fills the activity's track info fields from the result and the item, clears
 * trackInfoTask and gettingTrackInfo, and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio93075_TrackInfoCallback implements TrackInfoCallback {
    final Radio93075 radio;
    /**
     * The item captured at construction; its title and description are always the ones shown.
     */
    final AudioItem item;

    Radio93075_TrackInfoCallback(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.stopRefreshSpin();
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
        // The shoutcast text is always blanked here, since this callback receives no stream info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset before showingTrackInfo is set, and the lookup state is cleared
        // after it.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }
}
