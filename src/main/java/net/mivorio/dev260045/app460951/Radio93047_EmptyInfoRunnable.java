package net.mivorio.dev260045.app460951;

final class Radio93047_EmptyInfoRunnable implements Runnable {
	final Radio93047 this$0;
	final AudioItem val$songToFindInfoAbout;
	
	Radio93047_EmptyInfoRunnable(final Radio93047 this$0, final AudioItem val$songToFindInfoAbout) {
		this.this$0 = this$0;
		this.val$songToFindInfoAbout = val$songToFindInfoAbout;
	}
	
	@Override
	public final void run() {
		// Same outcome as a null lookup result, except that removeTrackInfoDialog is called before the
		// fields are assigned rather than after.
		this.this$0.removeDialog(3);
		this.this$0.endTrackInfoLookup();
		this.this$0.removeTrackInfoDialog();
		this.this$0.trackInfoTitle = val$songToFindInfoAbout.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$songToFindInfoAbout.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
}
