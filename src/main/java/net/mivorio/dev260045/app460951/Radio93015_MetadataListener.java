/*
 * Receives a StreamInfoTask2 result for one audio item: messages with code -3 or -1 are kept in
 * the radio's lastHtml, and Shoutcast info is passed on with the item to fetchTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio93015_MetadataListener implements StreamInfoTask2.DialogResultListener {
	final Radio93015 radio;
	final AudioItem item;
	
	Radio93015_MetadataListener (Radio93015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult (String msg, int code) {
		if (-3 == code || -1 == code) {
			radio.lastHtml = msg;
		}
	}
	
	@Override
	public final void onShoutcastInfo (ShoutcastInfo result) {
		radio.fetchTrackInfo(this.item, result);
	}

}
