/*
 * Failure handler for a Radio92979 track info lookup; it holds only the activity, since it writes
 * no track fields.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio92979_ErrorToastRunnable implements Runnable {
    final Radio92979 owner;

    Radio92979_ErrorToastRunnable(Radio92979 radio92979) {
        owner = radio92979;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of track details.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Uses the owner activity as the toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
