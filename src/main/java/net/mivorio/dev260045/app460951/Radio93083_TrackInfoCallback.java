/*
 * Callback for a track info lookup made for one item of a Radio93083. It removes dialog 3, writes
 * the lookup result and the item's title and description into the activity's fields, and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio93083_TrackInfoCallback
    implements TrackInfoCallback {
    final Radio93083 activity;
    final AudioItem item;

    Radio93083_TrackInfoCallback(Radio93083 radio93083, AudioItem audioitem) {
        activity = radio93083;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        activity.removeDialog(3);
        // metadataTask is cleared before the fields change, and pendingTrackItem only after them,
        // right before the dialog opens.
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so that values from an earlier
        // item are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here. Only the title and description come from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each display starts with the scroll position at 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
