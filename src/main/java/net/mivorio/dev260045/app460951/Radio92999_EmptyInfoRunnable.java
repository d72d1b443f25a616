package net.mivorio.dev260045.app460951;

final class Radio92999_EmptyInfoRunnable implements Runnable {
  final Radio92999 this$0;
  final AudioItem val$item;

  Radio92999_EmptyInfoRunnable(Radio92999 radio, final AudioItem val$item) {
    this.this$0 = radio;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    // No track details are available here, so only the item's own title and description are shown.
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
