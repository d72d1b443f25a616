/*
 * Lets a bound client read and set download-cache entries keyed by track URI, and name the cache
 * file to load or to use.
 */
package net.mivorio.dev260045.app460951;

/**
 * What a bound client sees of the download cache: the entry of each track, by its URI.
 */
interface CacheBinding {

	/**
	 * Told of every change of an entry's state.
	 */
	interface StatusListener {
		/**
		 * The first argument is the entry's URI, as AudioCacheMap.setStatus passes it.
		 */
		void onStatusChanged(String fileName, CacheItem.CacheState state);
	}

	void setItemStatus(String fileUri, CacheItem.CacheState value);

	CacheItem getItem(String fileUri);

	boolean hasItem(String fileUri);

	boolean isCached(String fileUri);

	String getItemPath(String fileUri);

	void setItemProgress(String fileUri, int progress);

	void requestLoad(String newFileName);

	void setCurrentFile(String fileName);
}
