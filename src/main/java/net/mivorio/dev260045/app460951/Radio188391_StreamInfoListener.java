/*
 * Carries a Radio188391 and one AudioItem into a stream info task. A ShoutcastInfo result goes to
 * showTrackInfoDialog together with that item, while onResult only records HTML for failing codes.
 */
package net.mivorio.dev260045.app460951;

/**
 * Listener for a stream info request on audioItem. On success it shows the track info dialog.
 */
final class Radio188391_StreamInfoListener implements StreamInfoTask2.DialogResultListener {

    final Radio188391 radio;
    final AudioItem audioItem;

    Radio188391_StreamInfoListener(Radio188391 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo streamInfo) {
        // Passes the item captured at construction, not whichever track is current when the result
        // arrives.
        radio.showTrackInfoDialog(audioItem, streamInfo);
    }

    @Override
    public final void onResult(String html, int errCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other failures leave it unchanged.
        switch (errCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

}
