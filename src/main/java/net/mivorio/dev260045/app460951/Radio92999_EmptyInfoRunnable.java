/*
 * Handles a Radio92999 lookup with no track info. It removes dialog 3, clears currentTask and
 * pendingItem, fills only the title and description from the item, and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio92999_EmptyInfoRunnable implements Runnable {
  final Radio92999 activity;
  final AudioItem item;

  Radio92999_EmptyInfoRunnable(Radio92999 radio, final AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // No track details are available here, so only the item's own title and description are shown.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll offset and showingTrackInfo are set before showDialog(2), which stays last.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
