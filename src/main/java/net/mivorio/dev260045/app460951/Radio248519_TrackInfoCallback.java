/*
 * Completes a Radio248519 track info lookup for one item. It closes dialog 3, copies the item's
 * title and description and any returned artist, album and year into the activity's fields, and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio248519_TrackInfoCallback implements TrackInfoCallback
{

    final Radio248519 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The task reference is cleared first, while trackInfoItem is cleared only just before
        // showDialog(2).
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, because this path provides no shoutcast data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is zeroed on every result.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }

    Radio248519_TrackInfoCallback(Radio248519 radio, AudioItem item)
    {
        activity = radio;
        this.item = item;
    }
}
