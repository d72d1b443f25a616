package net.mivorio.dev260045.app460951;

/**
 * Closes dialog 3, fills the outer activity's track info fields for item and opens dialog 2.
 */
final class Radio93007_TrackInfoCallback
	implements TrackInfoCallback
{

	final AudioItem item;
	final Radio93007 this$0;

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// With null track info, artist, album and year are blank, but the title and description
		// still come from item.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// The scroll resets after every field is set and before the pending track clears and the dialog.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}

	Radio93007_TrackInfoCallback(Radio93007 radio, AudioItem item)
	{
		this$0 = radio;
		this.item = item;
	}
}
