/*
 * Takes a track info lookup's result for one AudioItem and copies it, with the item's title and
 * description, into Radio221639's fields. It then clears the task and the pending item and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio221639_TrackInfoCallback implements TrackInfoCallback {
	Radio221639_TrackInfoCallback(final Radio221639 radio, final AudioItem ai) {
		this.radio = radio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 opens.
		radio.removeDialog(3);
		// The task reference is dropped at once, but gettingTrackInfo is cleared only near the
		// end, after showingTrackInfo is set.
		radio.trackInfoTask = null;
		// The title always comes from the item, never from the result.
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving old values.
		if (null != ti) {
			// trackInfo fields or null
			radio.trackInfoArtist = ti.artist; // artist
			radio.trackInfoAlbum = ti.album; // album
			radio.trackInfoYear = ti.year; // year
		} else {
			radio.trackInfoArtist = ""; // artist
			radio.trackInfoAlbum = ""; // album
			radio.trackInfoYear = ""; // year
		}
		// Always cleared, since this path has no Shoutcast data.
		radio.trackInfoShoutcast = ""; // shoutcast
		radio.trackInfoDescription = item.description; // description
		// The scroll offset is reset before the dialog is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.gettingTrackInfo = null;
		radio.showDialog(2);
	}

	final Radio221639 radio;
	final AudioItem item;
}
