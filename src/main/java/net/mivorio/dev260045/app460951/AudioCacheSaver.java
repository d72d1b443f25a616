/*
 * Writes a registered in-memory cache map to the app's private file of the same name on the
 * IntentService worker thread, and announces the result by local broadcast. It enters the
 * foreground with the shared task notification when created. createTaskNotification is also used
 * by AudioCacheUpdater for the same purpose.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to the file of that name
 * and answers SAVED or ERROR with the FILENAME extra. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both cache services post under the same notification id, so the one running last
		// replaces the other's notification.
		startForeground(R.id.audio_cache_task_notification, createTaskNotification(this));
	}

	/**
	 * The notification the cache's background tasks show while they run, on the channel that
	 * AudioCacheService creates.
	 */
	static android.app.Notification createTaskNotification(android.content.Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		String result = "ERROR";
		// With no map registered under the name, nothing is written and the answer is ERROR.
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				// answered as ERROR
			}
		}
		Intent reply = new Intent("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader, this copies only FILENAME into the reply.
		reply.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
