/*
 * Runnable that shows Radio93011's track dialog for an item without looked-up details, closing
 * dialog 3 and the refresh spinner and clearing infoTask and pendingItem before it writes the
 * fields.
 */
package net.mivorio.dev260045.app460951;

final class Radio93011_EmptyInfoRunnable
    implements Runnable
{
    final Radio93011 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // Shoutcast text are blanked.
        owner.removeDialog(3);
        // Radio93011_TrackInfoCallback also calls this, but Radio93011_ErrorToastRunnable does
        // not, so the spinner is left alone on failure.
        owner.hideRefreshSpinner();
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio93011_EmptyInfoRunnable(final Radio93011 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
