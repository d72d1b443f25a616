/*
 * Runnable for a Radio93079 that leaves every track info field as it is and only removes dialog 3
 * before showing the long toast.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Radio93079_ErrorToastRunnable
implements Runnable {
    final Radio93079 radio;

    Radio93079_ErrorToastRunnable(Radio93079 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
