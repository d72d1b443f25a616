package net.mivorio.dev260045.app460951;

final class Radio93067_TrackInfoCallback implements TrackInfoCallback {
	final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio93067 this$0;
    Radio93067_TrackInfoCallback(Radio93067 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
     }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopRefresh();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
        	this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so nothing carries over from a previous item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.showDialog(2);
     }
}
