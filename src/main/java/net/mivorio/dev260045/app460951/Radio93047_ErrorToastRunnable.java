package net.mivorio.dev260045.app460951;

import android.widget.Toast;

final class Radio93047_ErrorToastRunnable implements Runnable {
	final Radio93047 this$0;
	
	Radio93047_ErrorToastRunnable(final Radio93047 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
}
