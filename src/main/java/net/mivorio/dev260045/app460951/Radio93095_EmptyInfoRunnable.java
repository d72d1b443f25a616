/*
 * Runnable that opens dialog 2 of a Radio93095 for an item without a lookup result, taking only
 * the item's title and description.
 */
package net.mivorio.dev260045.app460951;

final class Radio93095_EmptyInfoRunnable
    implements Runnable
{
    final Radio93095 radio;
    final AudioItem item;

    Radio93095_EmptyInfoRunnable(Radio93095 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // trackInfoTask and trackInfoItem are cleared before any display field is written.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Title and description come from the item; the other fields are cleared, so values from an
        // earlier item are never shown.
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset to 0, and showingTrackInfo is set before showDialog(2).
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
