/*
 * Completes a Radio93003 track lookup for one captured AudioItem: it writes the activity's
 * trackInfo fields from the item and the optional TrackInfo, resets the scroll offset, sets
 * showingTrackInfo and shows dialog 2. Radio93003_EmptyInfoRunnable reaches the same end state
 * with every TrackInfo-derived field blank.
 */
package net.mivorio.dev260045.app460951;

final class Radio93003_TrackInfoCallback implements TrackInfoCallback
{
    final Radio93003 radio;
    final AudioItem item;

    Radio93003_TrackInfoCallback(Radio93003 radiov, AudioItem audioitem)
    {
        super();
        radio = radiov;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Clears dialog 3 and any earlier track info before filling the fields for this item.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;

        // Without track info, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blanked even when trackinfo is present, so this path never carries Shoutcast text into
        // the dialog.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
