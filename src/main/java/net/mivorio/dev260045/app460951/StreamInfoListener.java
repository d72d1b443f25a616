/*
 * Receives StreamInfoTask2 results for one AudioItem: codes -1 and -3 keep the raw html in
 * lastBadHtml, while Shoutcast info goes to showTrackInfo for that item.
 */
package net.mivorio.dev260045.app460951;

// Records error results and hands received stream info to the activity.
final class StreamInfoListener implements StreamInfoTask2.DialogResultListener {
  final Radio92983 radio;
  final AudioItem item;

  StreamInfoListener(Radio92983 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(String html, int code) {
    // Every other code leaves the activity unchanged.
    if (code == -1 || code == -3) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    radio.showTrackInfo(item, info);
  }
}
