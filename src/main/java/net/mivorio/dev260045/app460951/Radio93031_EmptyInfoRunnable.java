package net.mivorio.dev260045.app460951;

final class Radio93031_EmptyInfoRunnable
    implements Runnable
{

    Radio93031_EmptyInfoRunnable(Radio93031 radio93031, net.mivorio.dev260045.app460951.AudioItem audioitem)
    {
        this$0 = radio93031;
        val$item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the track-info callback,
     * removeTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.removeTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoView();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    final Radio93031 this$0;
    final net.mivorio.dev260045.app460951.AudioItem val$item;
}
