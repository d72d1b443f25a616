/*
 * Handles a Radio92979 track info lookup that produced nothing. It removes dialog 3, drops the
 * task and the pending item, fills the title and description from the track with the other fields
 * blank, and shows dialog 2.
 */
package net.mivorio.dev260045.app460951;

final class Radio92979_EmptyInfoRunnable implements Runnable {
    final Radio92979 owner;
    final AudioItem track;

    Radio92979_EmptyInfoRunnable(Radio92979 radio92979, AudioItem audioItem) {
        owner = radio92979;
        track = audioItem;
    }

    /**
     * Same fields as the null-info case of Radio92979_TrackInfoCallback, but pendingTrackInfoItem is cleared before the fields
     * are set rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Zeroed so the dialog's stored scroll offset starts fresh.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
