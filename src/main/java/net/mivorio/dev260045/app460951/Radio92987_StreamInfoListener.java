/*
 * Binds a Radio92987 and one AudioItem to a stream info task and sends ShoutcastInfo to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio92987_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	
	final Radio92987 radio;
	final AudioItem item;
	Radio92987_StreamInfoListener(final Radio92987 radio_, final AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void onResult(String result, int failure) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other code keeps the previous value.
		if (failure == -3
				|| failure == -1) {
			radio.lastBadHtml = result;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
}
