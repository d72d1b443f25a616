/*
 * Runnable that opens Radio93039's track dialog for an item with no details found, hiding the
 * refresh action and clearing pendingTask and pendingItem before the fields are written.
 */
package net.mivorio.dev260045.app460951;

final class Radio93039_EmptyInfoRunnable
    implements Runnable
{
    final Radio93039 activity;
    final AudioItem item;

    Radio93039_EmptyInfoRunnable(Radio93039 radio, AudioItem item)
    {
        activity = radio;
        this.item = item;
    }

    /**
     * Fallback with no track info: only the item's title and description are shown, every other
     * field is blank before dialog 2 opens.
     */
    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        // Radio93039_TrackInfoCallback hides it too, while Radio93039_ErrorToastRunnable does not.
        activity.hideRefreshAction();
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so an offset kept for an earlier item is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
