/*
 * Receives a track info lookup result for one audio item and copies it, with that item's title and
 * description, into the track info fields of a Radio93055. It then opens dialog 2 through the same
 * activity.
 */
package net.mivorio.dev260045.app460951;

/**
 * Display track metadata in a Dialog.
 */
final class Radio93055_TrackInfoCallback implements TrackInfoCallback {
    final Radio93055 radio;
    /**
     * The item whose title and description are shown. It is fixed at construction, even if the
     * activity has since moved on to another item.
     */
    final AudioItem item;

    Radio93055_TrackInfoCallback(final Radio93055 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.radio.removeDialog(3);
        this.radio.stopRefreshSpinner();
        this.radio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, not null.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // This is cleared so Shoutcast text from an earlier track is not shown.
        this.radio.trackInfoShoutcast = "";
        // The description always comes from the captured item, never from the lookup result.
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // All track fields are set before showDialog(2), so the dialog reads current values.
        this.radio.showingTrackInfo = true;
        // Both lookup references are set to null only after every display field is written and
        // just before the dialog opens.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
