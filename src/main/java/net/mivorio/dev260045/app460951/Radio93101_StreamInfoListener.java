/*
 * Listener handed to StreamInfoTask2 for one item of a Radio93101; stream info goes, together with
 * that item, to fetchTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio93101_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
   final Radio93101 outer;
   final AudioItem item;

   Radio93101_StreamInfoListener(Radio93101 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.outer.lastBadHtml = html;
         break;
      // Code -2 and every other code fall through to an empty default, leaving lastBadHtml as it
      // was.
      case -2:
      default:
      }

   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      this.outer.fetchTrackInfo(this.item, info);
   }
}
