/*
 * Callback for a track info lookup made for one item of a Radio93095. Dialog 3 is removed, the
 * result and the item's title and description fill the activity's fields, and dialog 2 opens.
 */
package net.mivorio.dev260045.app460951;

final class Radio93095_TrackInfoCallback
    implements TrackInfoCallback
{
    final Radio93095 radio;
    final AudioItem item;

    Radio93095_TrackInfoCallback(Radio93095 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // trackInfoTask is cleared before the fields change, and trackInfoItem only after them.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result clears artist, year and album, so values from an earlier item are never
        // shown.
        if (paramTrackInfo != null)
        {
            radio.trackInfoArtist = paramTrackInfo.artist;
            radio.trackInfoYear = paramTrackInfo.year;
            radio.trackInfoAlbum = paramTrackInfo.album;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // The shoutcast field is always cleared; this callback never fills it.
        radio.trackInfoShoutcast = "";
        // The title and description come from the captured item, never from the lookup result.
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        // Shown only after every info field has been set.
        radio.showDialog(2);
    }
}
