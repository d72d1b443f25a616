/*
 * Shows Radio92987's track info dialog for an item whose lookup returned no data, with artist,
 * album, year and Shoutcast left blank.
 */
package net.mivorio.dev260045.app460951;

final class Radio92987_EmptyInfoRunnable implements Runnable {
	
	final Radio92987 radio;
	final AudioItem item;
	
	Radio92987_EmptyInfoRunnable(final Radio92987 radio_, final AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// Cleared before the fields are filled, unlike Radio92987_TrackInfoCallback, which clears
		// it just before showDialog(2).
		radio.gettingTrackInfo = null;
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
}
