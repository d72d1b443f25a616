/*
 * Passes stream-info results to the Radio93087 activity. Shoutcast info is shown as track info,
 * and for error codes -3 and -1 the instructions text is stored in lastBadHtml; all other codes
 * are ignored.
 */
package net.mivorio.dev260045.app460951;

final class Radio93087_DialogResultListener implements StreamInfoTask2.DialogResultListener {
	final Radio93087 radio;
	final AudioItem item;
	
	Radio93087_DialogResultListener(Radio93087 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo); }

	@Override
	public final void onResult(String instructions, int error) {
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = instructions;
				break;
		}
	}
}
