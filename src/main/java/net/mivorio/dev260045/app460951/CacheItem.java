/*
 * Holds the mutable entry that AudioCacheMap stores per URI and saves to JSON field by field.
 */
package net.mivorio.dev260045.app460951;

/**
 * A track's entry in the download cache: the cached file's name, its state, and whether the copy
 * is kept on the device.
 */
class CacheItem {
	/**
	 * States are saved by name, so renaming a constant makes older saved maps fail to load.
	 */
	enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		STREAMING, PLAYING, PAUSED, STOPPED
	}

	String fileName;
	CacheState state;
	boolean pinned;

	CacheItem(String fileName, CacheState state, boolean pinned) {
		this.fileName = fileName;
		this.state = state;
		this.pinned = pinned;
	}

	static CacheItem createDefault() {
		return new CacheItem("", CacheState.NONE, false);
	}
}
