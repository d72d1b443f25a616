/*
 * Runnable that opens dialog 2 of a Radio93063 for an item when no lookup result is available,
 * filling the shared track info fields from the item alone.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows the item's title and description with every lookup field blank.
 */
final class Radio93063_EmptyInfoRunnable implements Runnable {

    Radio93063_EmptyInfoRunnable(Radio93063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        // The refresh animation is stopped, as on the callback path, before any field is written.
        radio.stopRefreshAnimation();
		// Runs before the fields are set; the TrackInfoCallback path runs it after.
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio93063 radio;
    private final AudioItem item;
}
