/*
 * Runnable for a failed Radio93055 lookup that changes no track field and leaves the spinner and
 * trackInfoTask as they are.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio93055_ErrorToastRunnable implements Runnable {
    final Radio93055 radio;

    Radio93055_ErrorToastRunnable(final Radio93055 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // LENGTH_LONG keeps the message on screen longer than LENGTH_SHORT would.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
