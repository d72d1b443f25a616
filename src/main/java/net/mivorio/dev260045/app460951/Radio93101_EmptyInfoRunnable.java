/*
 * Runnable that opens dialog 2 of a Radio93101 for an item with no lookup result. infoTask and
 * pendingTrack are cleared first; the title and description then come from the item, and the other
 * fields are blanked.
 */
package net.mivorio.dev260045.app460951;

final class Radio93101_EmptyInfoRunnable implements Runnable {
   final Radio93101 outer;
   final AudioItem item;

   Radio93101_EmptyInfoRunnable(Radio93101 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.infoTask = null;
      this.outer.pendingTrack = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
