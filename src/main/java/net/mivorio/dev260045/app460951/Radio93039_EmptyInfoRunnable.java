package net.mivorio.dev260045.app460951;

final class Radio93039_EmptyInfoRunnable
    implements Runnable
{
    final Radio93039 this$0;
    final AudioItem val$item;

    Radio93039_EmptyInfoRunnable(Radio93039 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Fallback with no track info: only the item's title and description are shown, every other
     * field is blank before dialog 2 opens.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        this$0.hideRefreshAction();
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
