/*
 * Runnable that opens dialog 2 of a Radio93075 for an item when no lookup result is available,
 * using only that item's title and description for the activity's track info fields.
 */
package net.mivorio.dev260045.app460951;

final class Radio93075_EmptyInfoRunnable implements Runnable {
    final Radio93075 radio;
    final AudioItem item;

    Radio93075_EmptyInfoRunnable(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The refresh spin stops first, as it does on the callback path.
        radio.stopRefreshSpin();
        // Unlike the callback path, the lookup state is cleared before the fields are filled and before
        // showingTrackInfo is set.
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item. Every other field is blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset to 0 for every item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
