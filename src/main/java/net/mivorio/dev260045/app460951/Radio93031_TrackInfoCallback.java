/*
 * Completes a Radio93031 lookup for one item: it ends the lookup, copies title and description
 * from the item and artist, album and year from the TrackInfo when present, refreshes the view and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio93031_TrackInfoCallback
    implements net.mivorio.dev260045.app460951.TrackInfoCallback
{

    Radio93031_TrackInfoCallback(Radio93031 radio93031, net.mivorio.dev260045.app460951.AudioItem audioitem)
    {
        activity = radio93031;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(net.mivorio.dev260045.app460951.TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so no values from an earlier
        // track remain.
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
        // Blank on this path whether or not trackinfo is null.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Must follow all the assignments so the view reflects them.
        activity.updateTrackInfoView();
        // Set before showDialog(2) is called.
        activity.trackInfoShowing = true;
        // Runs after the fields and view are updated, whereas Radio93031_EmptyInfoRunnable calls
        // it before assigning them.
        activity.removeTrackInfoDialog();
        activity.showDialog(2);
    }

    final Radio93031 activity;
    final net.mivorio.dev260045.app460951.AudioItem item;
}
