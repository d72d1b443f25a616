/*
 * Runnable that shows Radio93031's track dialog for an item with no looked-up details, ending the
 * lookup and writing only the title and description into the activity's fields.
 */
package net.mivorio.dev260045.app460951;

final class Radio93031_EmptyInfoRunnable
    implements Runnable
{

    Radio93031_EmptyInfoRunnable(Radio93031 radio93031, net.mivorio.dev260045.app460951.AudioItem audioitem)
    {
        activity = radio93031;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the track-info callback,
     * removeTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.removeTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view is refreshed after every field is assigned, so it shows these values instead of
        // the previous item's.
        activity.updateTrackInfoView();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    final Radio93031 activity;
    final net.mivorio.dev260045.app460951.AudioItem item;
}
