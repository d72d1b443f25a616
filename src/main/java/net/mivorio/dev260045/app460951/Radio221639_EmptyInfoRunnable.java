/*
 * Fills Radio221639's track info fields for a lookup that returned nothing, then opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio221639_EmptyInfoRunnable implements Runnable {
	Radio221639_EmptyInfoRunnable(final Radio221639 radio, final AudioItem ai) {
		this.radio = radio;
		item = ai;
	}

	@Override
	public final void run() {
		// Same end state as a null TrackInfo, but the pending item is cleared before the fields are
		// filled.
		radio.removeDialog(3);
		// Both references are nulled here, so the activity no longer holds the finished task or
		// its item.
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; // artist
		radio.trackInfoAlbum = ""; // album
		radio.trackInfoYear = ""; // year
		radio.trackInfoShoutcast = ""; // shoutcast
		radio.trackInfoDescription = item.description; // description
		// Resets the stored scroll offset to zero before the dialog opens.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio221639 radio;
	final AudioItem item;
}
