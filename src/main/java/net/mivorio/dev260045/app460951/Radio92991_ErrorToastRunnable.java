/*
 * Removes dialog 3 and shows a long toast when a Radio92991 lookup fails; it does not touch the
 * track fields.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio92991_ErrorToastRunnable implements Runnable {
	final Radio92991 radio;
	
	Radio92991_ErrorToastRunnable(Radio92991 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
