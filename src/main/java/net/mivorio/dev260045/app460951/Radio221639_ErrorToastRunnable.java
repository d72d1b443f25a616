/*
 * Runs when a Radio221639 track info lookup fails and replaces dialog 3 with a long toast built
 * from a string resource.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio221639_ErrorToastRunnable implements Runnable {
	Radio221639_ErrorToastRunnable(final Radio221639 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and warns; the track info fields are left as they were.
		radio.removeDialog(3);
		// Uses the activity as the toast's context.
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio221639 radio;
}
