/*
 * Runnable that closes dialog 3 and opens dialog 2 for an item with no track details, writing the
 * same Radio93003 fields that the track info callback sets.
 */
package net.mivorio.dev260045.app460951;

/**
 * Shows dialog 2 with only the item's title and description; all other track info fields are
 * empty.
 */
final class Radio93003_EmptyInfoRunnable implements Runnable
{
    final Radio93003 radio;
    final AudioItem item;

    Radio93003_EmptyInfoRunnable(Radio93003 radiov, AudioItem audioitem)
    {
        super();
        radio = radiov;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        // pendingItem is cleared before the fields are written here, whereas
        // Radio93003_TrackInfoCallback clears it just before showDialog; both end in the same
        // state.
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
