/*
 * Marks one track as downloaded and kept in a named cache map, then saves the map, on the
 * IntentService worker thread. It prefers the map registered with AudioCacheService so that
 * changes held in memory are not lost. It falls back to the saved file or an empty map, and
 * registers what it got so that later requests use the same instance.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file at PATH as the kept download of KEY in the cache map of
 * AUDIO_CACHE_FILENAME (the registered one, else the saved one, else a new one) and saves that
 * map. Answers SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_task_notification, AudioCacheSaver.createTaskNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the first download starts a new map.
					map = new AudioCacheMap(null);
				}
				AudioCacheService.registerCache(fileName, map);
			}
			map.setPath(key, intent.getStringExtra("net.mivorio.dev260045.app460951.extra.PATH"));
			map.setFlag(key, true);
			// The state is set last, after path and pin, so a status listener that sees DOWNLOADED
			// finds both already in place.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			// answered as ERROR
		}
		Intent reply = new Intent("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
