/*
 * Receives a track-info lookup result, closes dialog 3, copies artist, year and album into the
 * track-info fields of Radio93035 along with the item's title and description, then shows dialog
 * 2.
 */
package net.mivorio.dev260045.app460951;

final class TrackInfoResultHandler implements TrackInfoCallback {

	private final Radio93035 owner;
	private final AudioItem item;

	TrackInfoResultHandler(Radio93035 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3); 
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {

			owner.trackInfoArtist = trackInfo.artist;

			owner.trackInfoYear = trackInfo.year;

			owner.trackInfoAlbum = trackInfo.album;

		} else {
			// A null result leaves artist, album and year blank but still shows dialog 2.
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
		}

		// The Shoutcast field is blank on this path whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		// trackInfoItem is cleared only after all fields are filled, just before the dialog opens.
		owner.trackInfoItem = null;

		owner.showDialog(2);
	}	
}
