/*
 * Closes dialog 3 and shows a long error toast for Radio93047; the lookup is not ended and no
 * track field changes.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93047_ErrorToastRunnable implements Runnable {
	final Radio93047 activity;
	
	Radio93047_ErrorToastRunnable(final Radio93047 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
