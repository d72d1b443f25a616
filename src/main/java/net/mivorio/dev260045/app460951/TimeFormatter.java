/*
 * Turns a count of seconds into a clock-style string for display.
 */
package net.mivorio.dev260045.app460951;

/**
 * Formats a playback position in whole seconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int seconds) {
		// For 3725 seconds: hours 1, minutes 62 % 60 = 2, secs 5, giving "1:02:05"; 125 gives
		// "2:05".
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		return String.format("%d:%02d", minutes, secs);
	}
}
