package net.mivorio.dev260045.app460951;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be read
final class TrackInfoErrorToast implements Runnable {
  final Radio92983 radio;
  TrackInfoErrorToast(Radio92983 radio) { this.radio = radio; }

  @Override
  public final void run() {
    // showingTrackInfo is not set here, so no info dialog follows the toast.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
