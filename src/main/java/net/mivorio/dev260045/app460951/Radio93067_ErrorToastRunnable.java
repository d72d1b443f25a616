/*
 * Runnable that closes dialog 3 of a Radio93067 and shows the unable_to_get_track_info string as a
 * long toast; the track info fields stay untouched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93067_ErrorToastRunnable implements Runnable {
	final Radio93067 activity;
	
    Radio93067_ErrorToastRunnable (Radio93067 radio)
    {
        activity = radio;
     }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
