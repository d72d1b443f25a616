/*
 * Runnable that removes dialog 3 of a Radio93095 and shows the unable_to_get_track_info string as
 * a long toast; no track info field is touched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93095_ErrorToastRunnable
    implements Runnable
{
    final Radio93095 radio;

    Radio93095_ErrorToastRunnable(Radio93095 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
