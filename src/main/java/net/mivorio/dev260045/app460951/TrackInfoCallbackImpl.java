package net.mivorio.dev260045.app460951;

/**
 * Fills owner's track-info fields from the item and the looked-up info, then shows dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Radio188392 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Radio188392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackLoadListener();
		owner.trackInfoTitle = item.c;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.c;
			owner.trackInfoAlbum = trackInfo.d;
			owner.trackInfoYear = trackInfo.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		// The fields are filled and updated before showDialog(2), so the dialog opens with the new
		// values.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showTrackInfoListener();
		owner.showDialog(2);
	}
	
}
