/*
 * Fills the activity's track fields from the audio item alone, with artist, album, year and
 * Shoutcast emptied. It then closes dialog 3, ends the lookup, removes the track-info dialog,
 * refreshes the view and shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class EmptyTrackInfoRunnable implements Runnable {

	final Radio93027 radio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Radio93027 icyInfoHandler, AudioItem item) {
		this.radio = icyInfoHandler;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.endTrackInfoLookup();
		this.radio.removeTrackInfoDialog();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.updateTrackInfoView();
		// The flag is set after the view has been refreshed and before dialog 2 is shown.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
