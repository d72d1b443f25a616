package net.mivorio.dev260045.app460951;

final class Radio93083_EmptyInfoRunnable
    implements Runnable {
    final Radio93083 this$0;
    final AudioItem val$item;

    Radio93083_EmptyInfoRunnable(Radio93083 radio93083, AudioItem audioitem) {
        this$0 = radio93083;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. All other fields are blanked.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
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
}
