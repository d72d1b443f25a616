/*
 * Shows the result of a track-info lookup. It removes dialog 3 and takes artist, album and year
 * from the result, or blanks them when the result is null. The title and description come from the
 * item, and the Shoutcast field is always blanked before dialog 2 is shown.
 */
package net.mivorio.dev260045.app460951;

final class Radio93087_TrackInfoCallback implements TrackInfoCallback {
	final Radio93087 radio;
	final AudioItem item;
	
	Radio93087_TrackInfoCallback(Radio93087 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (null != ti) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
