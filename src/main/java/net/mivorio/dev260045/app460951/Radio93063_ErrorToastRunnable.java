/*
 * Closes dialog 3 of a Radio93063 and shows the unable_to_get_track_info string as a long toast,
 * with the activity itself as the toast's context.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched.
 */
final class Radio93063_ErrorToastRunnable implements Runnable {

    Radio93063_ErrorToastRunnable(Radio93063 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// The track info fields are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio93063 radio;
}
