/*
 * Completes a Radio92987 track info lookup for one item. It copies the item's title and
 * description and any result's artist, album and year into the activity before opening dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio92987_TrackInfoCallback implements TrackInfoCallback {
	
	final Radio92987 radio;
	final AudioItem item;
	Radio92987_TrackInfoCallback(final Radio92987 radio_, final AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks these three fields instead of keeping the previous track's
			// values.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.gettingTrackInfo = null;
		radio.showDialog(2);
	}
}
