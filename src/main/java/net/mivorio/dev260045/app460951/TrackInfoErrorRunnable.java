/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio188392 owner;
	
	TrackInfoErrorRunnable(Radio188392 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
