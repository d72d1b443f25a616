package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info fields change.
 */
final class Radio93007_ErrorToastRunnable
	implements Runnable
{

	final Radio93007 this$0;

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio93007_ErrorToastRunnable(Radio93007 radio)
	{
		this$0 = radio;
	}
}
