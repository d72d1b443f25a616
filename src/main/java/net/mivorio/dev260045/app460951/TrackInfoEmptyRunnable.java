/*
 * Used when no track info is available: fills the owner's track-info fields with the item's title
 * and description, leaves the rest blank, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class TrackInfoEmptyRunnable implements Runnable {
	final Radio188392 owner;
	final AudioItem item;
	
	TrackInfoEmptyRunnable(Radio188392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
