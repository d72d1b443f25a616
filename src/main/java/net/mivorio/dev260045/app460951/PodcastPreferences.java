/*
 * Holds static playback settings; getPlayerType ignores its context and always returns
 * PlayerType.STREAM, and the private constructor prevents instances.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;

/**
 * The playback settings the screens read when they start.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * @return the player the screens use; the app has one, AudioService's streaming player
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
