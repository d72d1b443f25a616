/*
 * Failure path for a Radio92987 lookup: it removes dialog 3 and shows a long toast, leaving every
 * track field as it was.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio92987_ErrorToastRunnable implements Runnable {
	
	final Radio92987 radio;
	
	Radio92987_ErrorToastRunnable(final Radio92987 radio_) {
		radio = radio_;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG).show();
	}
}
