/*
 * Forwards Shoutcast info to owner.showTrackInfo together with the item. For result status -3 or
 * -1 it keeps the raw HTML on the owner as lastBadHtml; other statuses are ignored.
 */
package net.mivorio.dev260045.app460951;

final class TrackLoadListener implements StreamInfoTask2.DialogResultListener {
	final Radio188392 owner;
	final AudioItem item;
		
	TrackLoadListener(Radio188392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onResult(final String rawHtml, final int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = rawHtml;
			break;
		default:
			// Nothing to do.
			break;
		}
	}
}
