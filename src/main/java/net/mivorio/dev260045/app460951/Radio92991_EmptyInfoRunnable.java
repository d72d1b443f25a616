/*
 * Built for one Radio92991 item whose lookup returned no info; running it closes dialog 3 and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Radio92991_EmptyInfoRunnable implements Runnable {
	final Radio92991 radio;
	final AudioItem item;
	
	Radio92991_EmptyInfoRunnable(Radio92991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The task and the pending item are both cleared before the fields are written, so nothing
		// refers to the finished lookup when the dialog opens.
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The scroll offset is reset for each item shown.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
