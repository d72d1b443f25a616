/*
 * Shows Radio248519's track info dialog for an item whose lookup produced no info, with only the
 * title and description filled in.
 */
package net.mivorio.dev260045.app460951;

final class Radio248519_EmptyInfoRunnable
    implements Runnable
{

    final Radio248519 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before anything else, as in the callback and error paths.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Called before the fields are filled, unlike the track info callback.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset and showingTrackInfo are set before showDialog(2), which must stay
        // last.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio248519_EmptyInfoRunnable(Radio248519 radio, AudioItem item)
    {
        activity = radio;
        this.item = item;
    }
}
