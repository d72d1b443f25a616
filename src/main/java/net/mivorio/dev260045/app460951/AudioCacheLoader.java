/*
 * Handles one request at a time on the IntentService worker thread. It loads a saved cache map,
 * makes it reachable by other components through AudioCacheService's registry and reports the
 * outcome by local broadcast.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under FILENAME, registers it with AudioCacheService under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR, each with the request's FILENAME and
 * MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
		String result;
		try {
			// The map is registered only when loading succeeds; a missing file gives
			// FILE_NOT_FOUND, and any other read or format failure gives ERROR.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so the receiver gets back FILENAME and
		// MERGE_AND_DELETE as they were sent.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
