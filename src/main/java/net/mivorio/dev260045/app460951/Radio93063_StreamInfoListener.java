/*
 * Listener passed to StreamInfoTask2 for one item of a Radio93063. Stream info goes to the
 * activity's showTrackInfo together with that item, and a dialog result may store the returned
 * HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

import android.content.DialogInterface;

/**
 * Handles the stream info lookup result for one item.
 */
final class Radio93063_StreamInfoListener implements StreamInfoTask2.DialogResultListener {

	Radio93063_StreamInfoListener (Radio93063 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// The item passed on is the one captured at construction.
		radio.showTrackInfo(item, info);
	}

    @Override
    public final void onResult(String html, int result) {
		// Only the neutral and positive buttons record the HTML; any other result leaves
		// lastBadHtml unchanged.
		switch (result) {
		case DialogInterface.BUTTON_NEUTRAL: case DialogInterface.BUTTON_POSITIVE:
			radio.lastBadHtml = html;
            break;
		default:
			break;
		}
	}

	private final Radio93063 radio;
    private final AudioItem item;
}
