/*
 * Completes a Radio92975 lookup that returned no track info.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are empty.
 */
final class Radio92975_EmptyInfoRunnable implements Runnable {
    final Radio92975 radio;
    final AudioItem item;

    Radio92975_EmptyInfoRunnable(Radio92975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Ends the lookup and removes the track info dialog before the fields are written; the
        // track info callback removes the dialog only after updating the view.
        radio.endTrackInfoLookup();
        radio.removeTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // Must run after every field is set, so the view shows this item's values.
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
