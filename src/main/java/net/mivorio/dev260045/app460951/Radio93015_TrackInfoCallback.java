/*
 * Fills the radio's track info fields when a lookup for one item completes, then removes dialog 3,
 * clears the pending task and item, and shows dialog 2. The title and description always come from
 * the item.
 */
package net.mivorio.dev260045.app460951;

final class Radio93015_TrackInfoCallback implements TrackInfoCallback {
	final Radio93015 radio;
	final AudioItem item;
	
	Radio93015_TrackInfoCallback (Radio93015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
