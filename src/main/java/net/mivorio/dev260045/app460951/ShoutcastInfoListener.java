/*
 * Passes a stream-info task's results to the activity: the html is stored in lastHtml only for
 * result codes -3 and -1, and Shoutcast info goes to showTrackInfo together with the item.
 */
package net.mivorio.dev260045.app460951;

final class ShoutcastInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio93027 radio;
	final AudioItem item;
	
	ShoutcastInfoListener(Radio93027 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	public void onResult(String html, int which) {
		if (which == -3 || which == -1) {
			this.radio.lastHtml = html;
		}
	}

    @Override
    public void onShoutcastInfo(ShoutcastInfo icyInfo) {
    	this.radio.showTrackInfo(this.item, icyInfo);
    }
}
