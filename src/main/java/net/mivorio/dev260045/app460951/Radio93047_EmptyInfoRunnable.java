/*
 * Runnable that shows Radio93047's track dialog for a song with no looked-up details, ending the
 * lookup and writing only the song's title and description into the activity.
 */
package net.mivorio.dev260045.app460951;

final class Radio93047_EmptyInfoRunnable implements Runnable {
	final Radio93047 activity;
	final AudioItem songToFindInfoAbout;
	
	Radio93047_EmptyInfoRunnable(final Radio93047 activity, final AudioItem songToFindInfoAbout) {
		this.activity = activity;
		this.songToFindInfoAbout = songToFindInfoAbout;
	}
	
	@Override
	public final void run() {
		// Same outcome as a null lookup result, except that removeTrackInfoDialog is called before the
		// fields are assigned rather than after.
		this.activity.removeDialog(3);
		this.activity.endTrackInfoLookup();
		this.activity.removeTrackInfoDialog();
		this.activity.trackInfoTitle = songToFindInfoAbout.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = songToFindInfoAbout.description;
		// Refreshed only after every field is assigned, so the view shows this song's title and
		// description with blank details.
		this.activity.updateTrackInfoView();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
}
