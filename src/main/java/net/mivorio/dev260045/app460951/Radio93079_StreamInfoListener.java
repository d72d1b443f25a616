/*
 * Connects StreamInfoTask2 to a Radio93079 for one item. Stream info is shown through
 * showTrackInfo, and two result codes store the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

/**
 * Receives the stream info task's results for one item.
 */
final class Radio93079_StreamInfoListener
implements StreamInfoTask2.DialogResultListener {
    final Radio93079 radio;
    final AudioItem item;

    Radio93079_StreamInfoListener(Radio93079 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(String string2, int n) {
        // Only codes -3 and -1 record the HTML. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = string2;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // Passes the item captured at construction, not any item chosen later.
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
