/*
 * Called with a lookup's result for one Radio92991 item. It copies the result's artist, album and
 * year, or blanks them when the result is null, then shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

/**
 * Title and description always come from the item, never from trackInfo. The shoutcast field is
 * always cleared.
 */
final class Radio92991_TrackInfoCallback implements TrackInfoCallback {
	final Radio92991 radio;
	final AudioItem item;
	
	Radio92991_TrackInfoCallback(Radio92991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		// The task is cleared first, but gettingTrackInfoItem is cleared only after
		// showingTrackInfo is set.
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Resets the scroll offset before the new dialog is shown.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.gettingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
