package net.mivorio.dev260045.app460951;

final class Radio93047_TrackInfoCallback implements TrackInfoCallback {
	final Radio93047 this$0;
	final AudioItem val$songToFindInfoAbout;
	
	Radio93047_TrackInfoCallback(final Radio93047 this$0, final AudioItem val$songToFindInfoAbout) {
		this.this$0 = this$0;
		this.val$songToFindInfoAbout = val$songToFindInfoAbout;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.endTrackInfoLookup();
		this.this$0.trackInfoTitle = val$songToFindInfoAbout.title;
		// With no lookup result, artist, album and year are cleared so that values from a previous
		// track are not shown.
		if (null != trackInfo) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared on this path, whether or not a result arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$songToFindInfoAbout.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.removeTrackInfoDialog();
		this.this$0.showDialog(2);
	}
	
}
