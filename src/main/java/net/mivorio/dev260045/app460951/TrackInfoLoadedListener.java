/*
 * Turns a track-info lookup result into the activity's track fields. Title and description come
 * from the audio item, and artist, album and year come from the result. It then closes dialog 3,
 * ends the lookup, refreshes the view, removes the track-info dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio93027 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio93027 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.endTrackInfoLookup();
        this.radio.trackTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfoView();
        this.radio.showingTrackInfo = true;
        // Here the track-info dialog is removed after the view is refreshed, just before dialog 2
        // is shown.
        this.radio.removeTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
