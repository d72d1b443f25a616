/*
 * Runnable for a failed Radio93007 lookup whose only effects are closing dialog 3 and a toast
 * built from the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info fields change.
 */
final class Radio93007_ErrorToastRunnable
	implements Runnable
{

	final Radio93007 activity;

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio93007_ErrorToastRunnable(Radio93007 radio)
	{
		activity = radio;
	}
}
