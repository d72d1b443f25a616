package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93067_ErrorToastRunnable implements Runnable {
	final /* synthetic */ Radio93067 this$0;
	
    Radio93067_ErrorToastRunnable (Radio93067 radio)
    {
        this$0 = radio;
     }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed first; 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
     }
}
