/*
 * Fills the Radio92999 activity's track info fields for one item once a lookup finishes, then
 * shows dialog 2. Title and description always come from the captured item, while artist, album
 * and year come from the TrackInfo or are blanked when it is null.
 */
package net.mivorio.dev260045.app460951;

final class Radio92999_TrackInfoCallback implements TrackInfoCallback {
  final Radio92999 activity;
  final AudioItem item;

  Radio92999_TrackInfoCallback(Radio92999 radio, final AudioItem paramAudioItem) {
    this.activity = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    // currentTask here and pendingItem below are both nulled, so neither still refers to this
    // lookup once dialog 2 is shown.
    activity.currentTask = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset to 0 for each new item so an offset saved for an earlier item is not reused.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
