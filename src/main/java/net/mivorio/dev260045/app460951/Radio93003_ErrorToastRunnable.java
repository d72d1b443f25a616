/*
 * Runnable for a failed Radio93003 lookup that only closes dialog 3 and shows an error toast.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio93003_ErrorToastRunnable implements Runnable
{
    final Radio93003 radio;

    Radio93003_ErrorToastRunnable(Radio93003 radiov)
    {
        super();
        radio = radiov;
    }

    @Override
    public final void run()
    {
        // Unlike the other Radio93003 runnables, no track info field, currentTask or pendingItem
        // is touched.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
