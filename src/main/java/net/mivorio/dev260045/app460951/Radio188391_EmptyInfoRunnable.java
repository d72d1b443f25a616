/*
 * Handles a lookup that returned no track info by showing dialog 2 with the item's own title and
 * description and every other field blank.
 */
package net.mivorio.dev260045.app460951;

final class Radio188391_EmptyInfoRunnable implements Runnable {

    final Radio188391 radio;
    final AudioItem audioItem;

    Radio188391_EmptyInfoRunnable(Radio188391 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, leaving every looked-up field
     * blank. The state is cleared before the fields are set.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, before dialog 2 is shown at the end.
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.clearTrackInfoState();
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        // Must follow the field assignments, because it copies the fields into the view.
        radio.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
