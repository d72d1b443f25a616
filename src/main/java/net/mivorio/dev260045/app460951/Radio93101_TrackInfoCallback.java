/*
 * Callback for a track info lookup made for one item of a Radio93101. It removes dialog 3, fills
 * the activity's track info fields from the result and the item, and opens dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio93101_TrackInfoCallback implements TrackInfoCallback {
   final Radio93101 outer;
   final AudioItem item;

   Radio93101_TrackInfoCallback(Radio93101 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      // infoTask is cleared before the fields are written, and pendingTrack only after them, just
      // before the dialog opens.
      this.outer.infoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         // A null result blanks artist, album and year instead of keeping their earlier values.
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast field is always blank on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingTrack = null;
      this.outer.showDialog(2);
   }
}
