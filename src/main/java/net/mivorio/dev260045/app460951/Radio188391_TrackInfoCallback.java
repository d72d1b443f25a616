/*
 * Receives the result of a track info lookup for one AudioItem and fills Radio188391's six track
 * fields from the item and the result before showing dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio188391_TrackInfoCallback implements TrackInfoCallback {

    final Radio188391 radio;
    final AudioItem audioItem;

    Radio188391_TrackInfoCallback(Radio188391 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3, then shows dialog 2 with the item's own title and description plus any
     * artist, album and year found. A null trackInfo blanks those three.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        // The title always comes from the item, even when trackInfo is non-null.
        radio.trackTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The Shoutcast field is always blank on this path.
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        // Called only after all six fields are set, so the view shows this lookup's values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the state is cleared after the view is updated, which is the reverse of the order
        // in the empty-info runnable.
        radio.clearTrackInfoState();
        radio.showDialog(2);
    }

}
