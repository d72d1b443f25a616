/*
 * Failure path for a Radio248519 track info lookup: it removes dialog 3 and shows a long toast,
 * without changing any track field.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio248519_ErrorToastRunnable
    implements Runnable
{

    final Radio248519 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio248519_ErrorToastRunnable(Radio248519 radio)
    {
        activity = radio;
    }
}
