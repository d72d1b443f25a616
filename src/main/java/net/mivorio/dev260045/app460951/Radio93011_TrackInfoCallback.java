/*
 * Completes a Radio93011 lookup for one captured item: it fills the trackInfo fields from the item
 * and the optional TrackInfo, clears infoTask and pendingItem, and opens dialog 2. With a null
 * trackinfo it matches what Radio93011_EmptyInfoRunnable produces.
 */
package net.mivorio.dev260045.app460951;

final class Radio93011_TrackInfoCallback implements TrackInfoCallback
{
    final Radio93011 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and the spinner before dialog 2 opens.
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so the previous track's values do
        // not remain.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked on every call, even when trackinfo carries data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before the dialog is prepared and shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // infoTask and pendingItem are cleared only after every field is set, whereas
        // Radio93011_EmptyInfoRunnable clears them first.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    Radio93011_TrackInfoCallback(final Radio93011 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
