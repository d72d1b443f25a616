package net.mivorio.dev260045.app460951;

final class Radio93031_TrackInfoCallback
    implements net.mivorio.dev260045.app460951.TrackInfoCallback
{

    Radio93031_TrackInfoCallback(Radio93031 radio93031, net.mivorio.dev260045.app460951.AudioItem audioitem)
    {
        this$0 = radio93031;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(net.mivorio.dev260045.app460951.TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are cleared so no values from an earlier
        // track remain.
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
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoView();
        // Set before showDialog(2) is called.
        this$0.trackInfoShowing = true;
        this$0.removeTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Radio93031 this$0;
    final net.mivorio.dev260045.app460951.AudioItem val$item;
}
