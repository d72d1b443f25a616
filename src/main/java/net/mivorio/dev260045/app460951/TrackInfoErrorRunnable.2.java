/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio93027 radio;
	
	TrackInfoErrorRunnable(Radio93027 activity) {
		this.radio = activity;
	}
	
	@Override
	public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
