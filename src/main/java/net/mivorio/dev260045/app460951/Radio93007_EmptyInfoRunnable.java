/*
 * Runnable used for Radio93007 when an item has no track details; it leaves the activity in the
 * same state as Radio93007_TrackInfoCallback given a null TrackInfo.
 */
package net.mivorio.dev260045.app460951;

/**
 * Closes dialog 3 and opens dialog 2 with only the item's title and description. Artist, album,
 * year and shoutcast are blanked.
 */
final class Radio93007_EmptyInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Radio93007 activity;

	@Override
	public void run()
	{
		activity.removeDialog(3);
		// trackInfoTask and pendingTrack are both nulled before the fields are written; the
		// callback nulls pendingTrack only after them.
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Radio93007_EmptyInfoRunnable(Radio93007 radio, AudioItem item)
	{
		activity = radio;
		this.item = item;
	}
}
