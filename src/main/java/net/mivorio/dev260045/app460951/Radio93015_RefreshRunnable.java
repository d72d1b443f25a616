/*
 * Shows dialog 2 for one item using only the item's own title and description, after removing
 * dialog 3 and clearing the pending task and item. The artist, album, year and Shoutcast fields
 * are blanked, and the scroll position is reset.
 */
package net.mivorio.dev260045.app460951;

final class Radio93015_RefreshRunnable implements Runnable {
	final Radio93015 radio;
	final AudioItem item;
	
	Radio93015_RefreshRunnable (Radio93015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
