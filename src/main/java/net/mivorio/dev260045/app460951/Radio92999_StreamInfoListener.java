/*
 * Forwards a stream lookup's outcome for one captured AudioItem to the Radio92999 activity:
 * onResult may keep the returned text, and onShoutcastInfo passes the parsed info with that same
 * item to showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio92999_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
  final Radio92999 activity;

  final AudioItem item;

  Radio92999_StreamInfoListener(Radio92999 radio, final AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void onResult(String result, int resultCode) {
    // Only results with codes -1 and -3 are stored; all others are dropped.
    if (resultCode == -1 || resultCode == -3) {
      activity.lastBadHtml = result;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }
}
