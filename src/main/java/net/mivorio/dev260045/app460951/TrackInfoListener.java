package net.mivorio.dev260045.app460951;

// Fills the track info fields from the resolved info and shows the track info dialog.
final class TrackInfoListener implements TrackInfoCallback {
  final Radio92983 radio;
  final AudioItem item;

  TrackInfoListener(Radio92983 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // With null info the fields are blanked, so values from an earlier track are not shown.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // clear shoutcast field
    radio.trackInfoShoutcast = "";
    // Reset description to item description.
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;
    radio.showDialog(2);
  }
}
