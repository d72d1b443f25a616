/*
 * Fills the radio's track-info fields from an AudioItem alone, blanking artist, album, year and
 * Shoutcast text, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio93051 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio93051 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.stopDialogTimeout();
		this.radio.removeTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		// Blanked so values from an earlier track don't stay in these fields.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
