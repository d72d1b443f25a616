package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio92999_ErrorToastRunnable implements Runnable {
  final Radio92999 this$0;

  Radio92999_ErrorToastRunnable(Radio92999 radio) {
    this.this$0 = radio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
