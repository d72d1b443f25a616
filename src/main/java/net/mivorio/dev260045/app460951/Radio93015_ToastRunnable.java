/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93015_ToastRunnable implements Runnable {
	final Radio93015 radio;
	
	Radio93015_ToastRunnable (Radio93015 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
