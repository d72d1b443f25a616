/*
 * Listener handed to StreamInfoTask2 for one item of a Radio93075; stream info and dialog results
 * are both applied to that activity.
 */
package net.mivorio.dev260045.app460951;

final class Radio93075_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio93075 radio;
    final AudioItem item;

    Radio93075_StreamInfoListener(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int which) {
        // Only these two which values record the HTML. Every other value is ignored.
        if ((which == -3) || (which == -1)) {
            // The returned html string is stored in lastBadMetadataUrl, overwriting any earlier
            // value.
            radio.lastBadMetadataUrl = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The result is handed straight to the activity's showTrackInfo.
        radio.showTrackInfo(item, info);
    }
}
