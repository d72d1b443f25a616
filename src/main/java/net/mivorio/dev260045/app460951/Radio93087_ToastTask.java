/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched; it must run
 * on the UI thread.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93087_ToastTask implements Runnable {
	final Radio93087 radio;
	
	Radio93087_ToastTask(Radio93087 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
