/*
 * Runnable for a failed Radio93031 lookup that closes dialog 3 and shows a long toast, without
 * ending the lookup or touching any track field.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93031_ErrorToastRunnable
    implements Runnable
{

    Radio93031_ErrorToastRunnable(Radio93031 radio93031)
    {
        activity = radio93031;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio93031 activity;
}
