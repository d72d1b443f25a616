/*
 * Callback for a track info lookup made for one item of a Radio93067. It closes dialog 3, stops
 * the refresh, copies the result and the item's text into the activity's fields, clears the lookup
 * references and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio93067_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
    final Radio93067 activity;
    Radio93067_TrackInfoCallback(Radio93067 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
     }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopRefresh();
        // The title always comes from the captured item, never from the lookup result.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
        	activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so nothing carries over from a previous item.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        activity.showingTrackInfo = true;
        // Here the lookup references are cleared after the fields are written.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.showDialog(2);
     }
}
