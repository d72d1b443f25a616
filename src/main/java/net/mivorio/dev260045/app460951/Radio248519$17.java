package net.mivorio.dev260045.app460951;

final class Radio248519$17
    implements Runnable
{

    final Radio248519 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio248519.access$5300(this$0);
        // Called before the fields are filled, unlike the track info callback.
        Radio248519.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio248519.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio248519$17(Radio248519 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
