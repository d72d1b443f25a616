/*
 * Runs when a Radio93007 track lookup completes; it copies the item's title and description plus
 * any TrackInfo details into the activity and shows dialog 2, ending in the state
 * Radio93007_EmptyInfoRunnable produces when there is no result.
 */
package net.mivorio.dev260045.app460951;

/**
 * Closes dialog 3, fills the outer activity's track info fields for item and opens dialog 2.
 */
final class Radio93007_TrackInfoCallback
	implements TrackInfoCallback
{

	final AudioItem item;
	final Radio93007 activity;

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		// Only trackInfoTask is cleared here; pendingTrack stays set until just before dialog 2 is
		// shown.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// With null track info, artist, album and year are blank, but the title and description
		// still come from item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll resets after every field is set and before the pending track clears and the dialog.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}

	Radio93007_TrackInfoCallback(Radio93007 radio, AudioItem item)
	{
		activity = radio;
		this.item = item;
	}
}
