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

		// Dialog 3 is removed and the request cleared before any field is filled.
		owner.removeDialog(3); 
		Radio93035.clearTrackInfoRequest(owner);

		owner.infoItemTitle = item.title;

		if (trackInfo != null) {

			owner.infoArtist = trackInfo.artist;

			owner.infoTrackTitle = trackInfo.title;

			owner.infoAlbum = trackInfo.album;

		} else {
			// A null result leaves artist, title and album blank but still shows dialog 2.
			owner.infoArtist = "";
			owner.infoTrackTitle = "";
			owner.infoAlbum = "";
		}

		owner.infoComment = "";
		owner.infoItemDescription = item.description;

		Radio93035.updateInfoText(owner);

		owner.infoReady = true;

		Radio93035.cancelTrackInfoTimeout(owner);

		owner.showDialog(2);
	}	
}
