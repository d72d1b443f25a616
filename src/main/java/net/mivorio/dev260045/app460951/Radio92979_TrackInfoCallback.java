/*
 * Called with a Radio92979 track info lookup's result for one track; it fills the owner's
 * trackInfo fields from the track and the result, then shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio92979_TrackInfoCallback implements TrackInfoCallback {
    final Radio92979 owner;
    final AudioItem track;

    Radio92979_TrackInfoCallback(Radio92979 radio92979, AudioItem audioItem) {
        owner = radio92979;
        track = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the track's details. When info is null, artist,
     * album and year are blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // The task is cleared at once, but pendingTrackInfoItem stays set until after
        // showingTrackInfo is true.
        owner.trackInfoTask = null;
        // The title always comes from the track, even when info is non-null.
        owner.trackInfoTitle = track.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whatever info holds.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;

        owner.showDialog(2);
    }
}
