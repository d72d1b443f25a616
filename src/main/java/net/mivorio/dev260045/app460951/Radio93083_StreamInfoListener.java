/*
 * Listener given to StreamInfoTask2 for one item of a Radio93083. Stream info is passed, with that
 * item, to showTrackInfo, and some results store their text in lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

final class Radio93083_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio93083 activity;
    /**
     * The item is fixed at construction and passed along with the stream info.
     */
    final AudioItem item;

    Radio93083_StreamInfoListener(Radio93083 radio93083, AudioItem audioitem) {
        activity = radio93083;
        item = audioitem;
    }

    @Override
    public final void onResult(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (-3 == i || -1 == i) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }
}
