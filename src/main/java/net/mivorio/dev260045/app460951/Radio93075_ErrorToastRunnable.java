/*
 * Runnable that closes dialog 3 of a Radio93075 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93075_ErrorToastRunnable implements Runnable {
    final Radio93075 radio;

    Radio93075_ErrorToastRunnable(Radio93075 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
