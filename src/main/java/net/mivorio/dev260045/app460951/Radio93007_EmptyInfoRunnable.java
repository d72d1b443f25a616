package net.mivorio.dev260045.app460951;

/**
 * Closes dialog 3 and opens dialog 2 with only the item's title and description. Artist, album,
 * year and shoutcast are blanked.
 */
final class Radio93007_EmptyInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Radio93007 this$0;

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio93007_EmptyInfoRunnable(Radio93007 radio, AudioItem item)
	{
		this$0 = radio;
		this.item = item;
	}
}
