/*
 * Callback for a track info lookup made for a Radio93063. It closes dialog 3, stops the refresh
 * animation, copies the result and the item's text into the activity's fields, clears infoTask and
 * pendingItem, and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

/**
 * Fills the track info fields for one item and opens dialog 2.
 */
final class Radio93063_TrackInfoCallback implements TrackInfoCallback {

	Radio93063_TrackInfoCallback(Radio93063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
        radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo	!= null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, because this path has no Shoutcast data.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
		// The lookup references are cleared only after every field is written, which is the
		// reverse of the order in Radio93063_EmptyInfoRunnable.
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

	private final Radio93063 radio;
    private final AudioItem item;
}
