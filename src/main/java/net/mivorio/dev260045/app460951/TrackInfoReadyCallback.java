/*
 * Copies the item's title and description, plus any received artist, album and year, onto the
 * radio, then closes dialog 3 and the track info dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio93051 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio93051 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopDialogTimeout();
		this.radio.trackInfoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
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
		this.radio.setTrackInfo();
		this.radio.showingTrackInfo = true;
		// Runs after setTrackInfo here, whereas ShowTrackInfoRunnable calls it before the fields
		// are filled.
		this.radio.removeTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
