/*
 * Holds a Radio92991 and one AudioItem for a stream info task.
 */
package net.mivorio.dev260045.app460951;

/**
 * Receives the outcome of a stream info lookup and passes any result back together with the item
 * this listener was created for.
 */
final class Radio92991_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	final Radio92991 radio;
	final AudioItem item;
	
	Radio92991_StreamInfoListener(Radio92991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(String badHtml, int errorCode) {
		// Only these error codes keep the returned HTML.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.radio.lastBadHtml = badHtml;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// Passes the captured item rather than the activity's gettingTrackInfoItem.
		this.radio.showTrackInfo(item, shoutcastInfo);
	}
}
