/*
 * Runnable that opens dialog 2 of a Radio93067 for an item without any lookup result. It writes
 * the item's title and description into the activity's track info fields and blanks the rest.
 */
package net.mivorio.dev260045.app460951;

final class Radio93067_EmptyInfoRunnable implements Runnable {
	final AudioItem item;
    final Radio93067 activity;
    Radio93067_EmptyInfoRunnable (Radio93067 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
     }
    
    @Override
    public final void run()
    {
        // The same display path as Radio93067_TrackInfoCallback, but with no lookup result, so only the item's
        // own title and description are shown.
        activity.removeDialog(3);
        // The refresh is stopped before any field changes.
        activity.stopRefresh();
        // Unlike Radio93067_TrackInfoCallback, the lookup state is cleared before the fields are filled.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings, not null; for example, an item
        // titled "A" shows title "A" with four blank fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
     }
}
