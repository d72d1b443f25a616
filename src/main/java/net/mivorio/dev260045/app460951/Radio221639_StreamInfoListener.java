/*
 * Ties one Radio221639 and one AudioItem to a stream info task. A button result may record an HTML
 * snippet, and a ShoutcastInfo result goes to showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

import android.content.DialogInterface;

final class Radio221639_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	/**
	 * Both fields are final, so each listener serves exactly one item.
	 */
	Radio221639_StreamInfoListener(final Radio221639 parent, final AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void onResult(final String htmlSnippet, final int btnId) {
		// Only BUTTON1 and BUTTON3 record the snippet; any other button leaves lastBadHtml
		// unchanged.
		if (btnId == DialogInterface.BUTTON3 || btnId == DialogInterface.BUTTON1) {
			radio.lastBadHtml = htmlSnippet;
		}
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo si) {
		// Uses the item captured when the listener was created.
		radio.showTrackInfo(item, si);
	}
	
	final Radio221639 radio;
	final AudioItem item;
}
