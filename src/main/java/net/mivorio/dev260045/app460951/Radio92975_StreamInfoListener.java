/*
 * Created by Radio92975.shoutcastListener for one AudioItem; it passes ShoutcastInfo with that
 * item to showTrackInfo and records HTML for two failure codes.
 */
package net.mivorio.dev260045.app460951;

final class Radio92975_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio92975 radio;
    final AudioItem item;

    Radio92975_StreamInfoListener(Radio92975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int resultCode) {
        // Keeps the HTML only for result codes -3 and -1. Other codes leave lastBadHtml as it was.
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // Always passes the captured item, so a late result still refers to its own track.
        radio.showTrackInfo(item, shoutcastInfo);
    }
}
