/*
 * Ties one Radio92979 and one AudioItem to a stream info task; ShoutcastInfo results go to
 * showTrackInfo with that item.
 */
package net.mivorio.dev260045.app460951;

final class Radio92979_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio92979 owner;
    final AudioItem track;

    Radio92979_StreamInfoListener(Radio92979 radio92979, AudioItem audioItem) {
        owner = radio92979;
        track = audioItem;
    }

    @Override
    public final void onResult(String inputLine, int errorCode) {
        // Only error codes -3 and -1 store the raw input line. Other codes leave lastBadHtml at
        // its previous value.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        /* Keep the raw response for these error codes. */
        owner.lastBadHtml = inputLine;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // Passes the track captured at construction, not the owner's pendingTrackInfoItem.
        owner.showTrackInfo(track, result);
    }
}
