package net.mivorio.dev260045.app460951;

final class Radio93067_EmptyInfoRunnable implements Runnable {
	final AudioItem item;
    final Radio93067 this$0;
    Radio93067_EmptyInfoRunnable (Radio93067 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
     }
    
    @Override
    public final void run()
    {
        // The same display path as Radio93067_TrackInfoCallback, but with no lookup result, so only the item's
        // own title and description are shown.
        this$0.removeDialog(3);
        this$0.stopRefresh();
        // Unlike Radio93067_TrackInfoCallback, the lookup state is cleared before the fields are filled.
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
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
}
