/*
 * Runnable that opens dialog 2 of a Radio93083 for an item when no lookup result is used.
 */
package net.mivorio.dev260045.app460951;

final class Radio93083_EmptyInfoRunnable
    implements Runnable {
    final Radio93083 activity;
    final AudioItem item;

    Radio93083_EmptyInfoRunnable(Radio93083 radio93083, AudioItem audioitem) {
        activity = radio93083;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. All other fields are blanked.
        activity.removeDialog(3);
        // metadataTask and pendingTrackItem are cleared before any field is written, whereas
        // Radio93083_TrackInfoCallback clears pendingTrackItem last.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each display starts with the scroll position at 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
