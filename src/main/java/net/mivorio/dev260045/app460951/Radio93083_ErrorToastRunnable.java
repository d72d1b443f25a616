/*
 * Runnable that removes dialog 3 of a Radio93083 and shows the unable_to_get_track_info string as
 * a long toast, leaving all track info fields unchanged.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93083_ErrorToastRunnable
    implements Runnable {
    final Radio93083 activity;

    Radio93083_ErrorToastRunnable(Radio93083 radio93083) {
        activity = radio93083;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
