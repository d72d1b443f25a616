/*
 * Replaces dialog 3 with dialog 2 for one item after resetting the activity's track-info fields.
 * Only the title and description come from the item; artist, album, year and Shoutcast are
 * blanked, and the scroll position is reset to the top.
 */
package net.mivorio.dev260045.app460951;

final class Radio93087_ShowTrackInfoTask implements Runnable {
	final Radio93087 radio;
	final AudioItem item;
	
	Radio93087_ShowTrackInfoTask(Radio93087 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
