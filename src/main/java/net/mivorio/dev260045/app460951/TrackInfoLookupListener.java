/*
 * Passes a StreamInfoTask2 lookup's results back to the radio: the buffered HTML for certain
 * failure statuses, and Shoutcast info together with the item.
 */
package net.mivorio.dev260045.app460951;

final class TrackInfoLookupListener implements StreamInfoTask2.DialogResultListener {
	final Radio93051 radio;
	final AudioItem item;
	TrackInfoLookupListener(Radio93051 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String bufferedHtml, int status) {
		switch (status) {
		// -3 falls through to -1; other statuses are ignored.
		case -3:
		case -1:
			this.radio.lastBadHtml = bufferedHtml;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.radio.onReceivedShoutcastInfo(this.item, info);
	}
}
