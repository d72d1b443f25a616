/*
 * Listener bound to one Radio93047 and the song it was created for; it may keep returned HTML in
 * lastBadHtml and forwards parsed Shoutcast info to showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio93047_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	final Radio93047 activity;
	final AudioItem songToFindInfoAbout;
	
	Radio93047_StreamInfoListener(final Radio93047 activity, final AudioItem songToFindInfoAbout) {
		this.activity = activity;
		this.songToFindInfoAbout = songToFindInfoAbout;
	}
	
	@Override
	public final void onResult(final String lastBadHtml, final int errorCode) {
		// Only codes -3 and -1 record the returned HTML. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				// A later -3 or -1 result replaces any text stored before.
				this.activity.lastBadHtml = lastBadHtml;
				break;
			}
		}
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Forwards the result together with the song that the lookup was started for.
		this.activity.showTrackInfo(this.songToFindInfoAbout, shoutcastInfo);
	}
	
}
