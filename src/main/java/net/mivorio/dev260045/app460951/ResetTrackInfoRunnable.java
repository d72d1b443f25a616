/*
 * Clears the pending track-info lookup on Radio93035, fills its track-info fields with only the
 * item's title and description, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class ResetTrackInfoRunnable implements Runnable {

	private final Radio93035 owner;
	private final AudioItem item;

	ResetTrackInfoRunnable(Radio93035 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
