/*
 * Closes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio93051 radio;

    TrackInfoErrorRunnable(Radio93051 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
