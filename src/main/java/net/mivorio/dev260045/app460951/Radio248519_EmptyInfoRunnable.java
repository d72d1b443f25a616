package net.mivorio.dev260045.app460951;

final class Radio248519_EmptyInfoRunnable
    implements Runnable
{

    final Radio248519 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Called before the fields are filled, unlike the track info callback.
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio248519_EmptyInfoRunnable(Radio248519 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
