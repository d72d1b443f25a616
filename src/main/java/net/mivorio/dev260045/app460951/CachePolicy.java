/*
 * Decides from the external storage state whether copies are kept; downloading on its own is
 * switched off.
 */
package net.mivorio.dev260045.app460951;

import android.os.Environment;

/**
 * Rules for keeping downloaded copies of remote tracks. The copies live in the public music
 * folder, so keeping, downloading and deleting them needs mounted external storage.
 */
final class CachePolicy {

	private CachePolicy() {
	}

	/**
	 * @return true, if downloaded copies are kept and played
	 */
	static boolean isCachingEnabled() {
		// When storage is not mounted, caching counts as disabled even if copies are present.
		return isWritable();
	}

	/**
	 * @return true, if queued tracks are downloaded without a request from the user
	 */
	static boolean isAutoDownloadEnabled() {
		// Always false, whatever the storage state.
		return false;
	}

	/**
	 * @return true, if the cache folder can be written to
	 */
	static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
