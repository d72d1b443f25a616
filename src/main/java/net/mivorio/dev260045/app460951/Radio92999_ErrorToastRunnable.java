/*
 * Failure handler for a Radio92999 lookup: it removes dialog 3 and shows a long toast, leaving
 * currentTask, pendingItem and the track fields unchanged.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio92999_ErrorToastRunnable implements Runnable {
  final Radio92999 activity;

  Radio92999_ErrorToastRunnable(Radio92999 radio) {
    this.activity = radio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
