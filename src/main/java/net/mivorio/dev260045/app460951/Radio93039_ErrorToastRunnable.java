/*
 * Runnable for a failed Radio93039 lookup; it only closes dialog 3 and shows a toast, leaving the
 * refresh action, pending state and track fields alone.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93039_ErrorToastRunnable
    implements Runnable
{
    final Radio93039 activity;

    Radio93039_ErrorToastRunnable(Radio93039 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        // 1 equals Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1 ).show();
    }
}
