/*
 * Runnable that opens dialog 2 of a Radio93079 for an item without a lookup result, writing every
 * track info field on the activity before the dialog opens.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Radio93079_EmptyInfoRunnable
implements Runnable {
    final Radio93079 radio;
    final AudioItem item;

    Radio93079_EmptyInfoRunnable(Radio93079 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // trackInfoTask and pendingTrackItem are set to null before any display field is written.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
