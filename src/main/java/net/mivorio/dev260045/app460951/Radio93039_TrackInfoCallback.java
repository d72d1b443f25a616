package net.mivorio.dev260045.app460951;

final class Radio93039_TrackInfoCallback implements TrackInfoCallback
{
    final Radio93039 this$0;
    final AudioItem val$item;

    Radio93039_TrackInfoCallback( Radio93039 radio, AudioItem item )
    {
        this$0 = radio;
        val$item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year; Shoutcast info is always cleared. Here
     * the lookup state is cleared after the fields are filled, unlike Radio93039_EmptyInfoRunnable, which does it first.
     */
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        this$0.removeDialog( 3 );
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        if( trackInfo != null )
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.showDialog( 2 );
    }
}
