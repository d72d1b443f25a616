/*
 * Runnable that shows Radio93055's track dialog for an item without looked-up details, stopping
 * the refresh spinner and clearing trackInfoTask and trackInfoItem before writing the fields.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows the track dialog with only the item's title and description. Artist, album, year and
 * Shoutcast are blank.
 */
final class Radio93055_EmptyInfoRunnable implements Runnable {
    final Radio93055 radio;
    final AudioItem item;

    Radio93055_EmptyInfoRunnable(final Radio93055 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.stopRefreshSpinner();
        // Both lookup references are cleared before any field is written.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset to 0 so an offset kept for an earlier item is not reused.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
