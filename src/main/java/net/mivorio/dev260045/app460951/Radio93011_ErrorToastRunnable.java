/*
 * Closes dialog 3 and shows a long error toast for Radio93011; the spinner, infoTask and track
 * fields are left unchanged.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93011_ErrorToastRunnable
    implements Runnable
{
    final Radio93011 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio93011_ErrorToastRunnable(final Radio93011 owner)
    {
        this.owner = owner;
    }
}
