/*
 * Completes a Radio93047 lookup for one song: it ends the lookup, copies the song's title and
 * description and any TrackInfo details into the activity, refreshes the view and opens dialog 2.
 * With a null result it reaches the same state as Radio93047_EmptyInfoRunnable.
 */
package net.mivorio.dev260045.app460951;

final class Radio93047_TrackInfoCallback implements TrackInfoCallback {
	final Radio93047 activity;
	final AudioItem songToFindInfoAbout;
	
	Radio93047_TrackInfoCallback(final Radio93047 activity, final AudioItem songToFindInfoAbout) {
		this.activity = activity;
		this.songToFindInfoAbout = songToFindInfoAbout;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.endTrackInfoLookup();
		this.activity.trackInfoTitle = songToFindInfoAbout.title;
		// With no lookup result, artist, album and year are cleared so that values from a previous
		// track are not shown.
		if (null != trackInfo) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared on this path, whether or not a result arrived.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = songToFindInfoAbout.description;
		// Follows all the assignments so the view reflects this song's values.
		this.activity.updateTrackInfoView();
		this.activity.showingTrackInfo = true;
		// Called after the view update here, whereas the empty-info runnable calls it before
		// setting any field.
		this.activity.removeTrackInfoDialog();
		this.activity.showDialog(2);
	}
	
}
