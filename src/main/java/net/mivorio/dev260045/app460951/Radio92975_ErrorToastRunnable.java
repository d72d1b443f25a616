/*
 * Failure handler built by Radio92975.noTrackInfo; it takes no AudioItem and leaves the trackInfo
 * fields and showingTrackInfo unchanged.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info.
 */
final class Radio92975_ErrorToastRunnable implements Runnable {
    final Radio92975 radio;

    Radio92975_ErrorToastRunnable(Radio92975 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
