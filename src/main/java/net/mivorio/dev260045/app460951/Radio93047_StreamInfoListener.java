package net.mivorio.dev260045.app460951;

final class Radio93047_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	final Radio93047 this$0;
	final AudioItem val$songToFindInfoAbout;
	
	Radio93047_StreamInfoListener(final Radio93047 this$0, final AudioItem val$songToFindInfoAbout) {
		this.this$0 = this$0;
		this.val$songToFindInfoAbout = val$songToFindInfoAbout;
	}
	
	@Override
	public final void onResult(final String lastBadHtml, final int errorCode) {
		// Only codes -3 and -1 record the returned HTML. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				this.this$0.lastBadHtml = lastBadHtml;
				break;
			}
		}
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Forwards the result together with the song that the lookup was started for.
		this.this$0.showTrackInfo(this.val$songToFindInfoAbout, shoutcastInfo);
	}
	
}
