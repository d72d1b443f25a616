/*
 * Runnable that shows the unable_to_get_track_info string as a long toast for a Radio93101,
 * leaving its track info fields unchanged.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93101_ErrorToastRunnable implements Runnable {
   final Radio93101 outer;

   Radio93101_ErrorToastRunnable(Radio93101 radio) {
      this.outer = radio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Removes dialog 3 first.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
