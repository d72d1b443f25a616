/*
 * Completes a Radio93039 lookup for one item: dialog 3 and the refresh action go away, the
 * trackInfo fields are filled from the item and the optional TrackInfo, and dialog 2 opens with
 * the scroll reset and showingTrackInfo set.
 */
package net.mivorio.dev260045.app460951;

final class Radio93039_TrackInfoCallback implements TrackInfoCallback
{
    final Radio93039 activity;
    final AudioItem item;

    Radio93039_TrackInfoCallback( Radio93039 radio, AudioItem item )
    {
        activity = radio;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year; Shoutcast info is always cleared. Here
     * the lookup state is cleared after the fields are filled, unlike Radio93039_EmptyInfoRunnable, which does it first.
     */
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        activity.removeDialog( 3 );
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        if( trackInfo != null )
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blank even when trackInfo has data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so the new dialog does not reuse the offset kept for an earlier item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.showDialog( 2 );
    }
}
