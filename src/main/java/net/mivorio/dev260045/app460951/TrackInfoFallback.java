/*
 * Runnable that drops any pending track lookup and shows the item's own title and description: it
 * removes dialog 3, clears the task and item, then sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable {
  final Radio92983 radio;
  final AudioItem item;

  TrackInfoFallback(Radio92983 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    // The other fields are set to empty strings rather than null.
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
