/*
 * Ties one Radio93055 and one captured AudioItem to a StreamInfoTask2 lookup; onResult may store
 * the returned HTML in lastBadHtml, and onShoutcastInfo calls showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

/**
 * Receives Shoutcast data for the current track.
 */
final class Radio93055_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio93055 radio;
    final AudioItem item;

    Radio93055_StreamInfoListener(final Radio93055 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final String html, final int action) {
        switch (action) {
            // Only result codes -3 and -1 keep the HTML, and every other code is ignored. No break
            // is needed because nothing follows.
            case -3:
            case -1:
                // A null html is stored as given, and a later -3 or -1 result overwrites earlier
                // text.
                radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        // Shoutcast info is passed on together with the item this listener was created for.
        this.radio.showTrackInfo(this.item, info);
    }
}
