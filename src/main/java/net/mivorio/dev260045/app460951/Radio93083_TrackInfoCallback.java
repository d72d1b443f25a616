package net.mivorio.dev260045.app460951;

final class Radio93083_TrackInfoCallback
    implements TrackInfoCallback {
    final Radio93083 this$0;
    final AudioItem val$item;

    Radio93083_TrackInfoCallback(Radio93083 radio93083, AudioItem audioitem) {
        this$0 = radio93083;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are cleared so that values from an earlier
        // item are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here. Only the title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
