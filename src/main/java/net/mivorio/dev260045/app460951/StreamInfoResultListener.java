/*
 * Passes a stream-info task's results to Radio93035: Shoutcast details go to showTrackInfo with
 * the item, and the url from a positive or neutral dialog answer is stored in lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

import android.content.DialogInterface;

final class StreamInfoResultListener implements StreamInfoTask2.DialogResultListener {

	private final AudioItem item;
	private final Radio93035 owner;

	StreamInfoResultListener(Radio93035 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {

		owner.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onResult(String url, int action) {

		switch (action) {
		// Positive and neutral both keep the url. Any other button leaves lastBadHtml
		// unchanged.
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			owner.lastBadHtml = url;
			break;

		}
	}

}
