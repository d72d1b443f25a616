/*
 * Handles arriving track info on the owner: it closes dialog 3, clears the pending metadata task
 * and item, fills the owner's track-info fields from the item and result, resets scrolling and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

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
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
	
}
