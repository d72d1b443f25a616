/*
 * Handles a failed track info lookup for Radio188391; unlike the other handlers, it leaves the six
 * track fields and showingTrackInfo untouched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio188391_ErrorToastRunnable implements Runnable {

    final Radio188391 radio;

    Radio188391_ErrorToastRunnable(Radio188391 radio) {
        this.radio = radio;
    }

    /**
     * Drops dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
