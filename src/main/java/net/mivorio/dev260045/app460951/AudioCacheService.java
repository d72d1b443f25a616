package net.mivorio.dev260045.app460951;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to persist file cache for audio items.
 * Maintains a persistent cache for all audio items associated with a particular audio file (or playlist).
 */
public class AudioCacheService extends Service implements CacheBinding {
	// sent when a file is downloaded
	public static final String BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADED = "net.mivorio.dev260045.app460951.AudioCache.broadcast.DOWNLOADED";

	// DOWNLOADING is sent when a file begins downloading
	public static final String BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADING = "net.mivorio.dev260045.app460951.AudioCache.broadcast.DOWNLOADING";

	// sent when a cached file is deleted
	public static final String BROADCAST_ACTION_AUDIO_CACHE_DELETED = "net.mivorio.dev260045.app460951.AudioCache.broadcast.DELETED";

	// signifies an error
	public static final String BROADCAST_ACTION_AUDIO_CACHE_ERROR = "net.mivorio.dev260045.app460951.AudioCache.broadcast.ERROR";

	// signifies that the audio cache map has been saved
	public static final String BROADCAST_ACTION_AUDIO_CACHE_SAVED = "net.mivorio.dev260045.app460951.AudioCache.broadcast.SAVED";

	// signifies that the audio cache map has been loaded
	public static final String BROADCAST_ACTION_AUDIO_CACHE_LOADED = "net.mivorio.dev260045.app460951.AudioCache.broadcast.LOADED";

	// signifies that the audio cache operation was cancelled and will NOT
	// proceed
	public static final String BROADCAST_ACTION_AUDIO_CACHE_CANCELLED = "net.mivorio.dev260045.app460951.AudioCache.broadcast.CANCELLED";

	// status change broadcast
	public static final String BROADCAST_ACTION_AUDIO_CACHE_STATUS_CHANGE = "net.mivorio.dev260045.app460951.AudioCache.broadcast.STATUS_CHANGE";

	// URI is already in cache
	public static final String BROADCAST_ACTION_AUDIO_CACHE_ALREADY_IN_CACHE = "net.mivorio.dev260045.app460951.AudioCache.broadcast.ALREADY_IN_CACHE";

	// local path of the file.
	public static final String BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH = "net.mivorio.dev260045.app460951.extra.TO_PATH";

	// actual URI downloaded from.
	public static final String BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI = "net.mivorio.dev260045.app460951.extra.FROM_URI";

	// status change state is CacheItem.CacheState.name().
	public static final String BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_STATE = "net.mivorio.dev260045.app460951.extra.STATUS";

	// status change file is the item's URI.
	public static final String BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_FILE = "net.mivorio.dev260045.app460951.extra.FILE";

	// caches registered by file name, shared across the process
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Starts empty so equals comparisons never see null. An empty value means no file is set yet.
	 */
	private String currentFile = "";
	/**
	 * Name of the file whose save is in flight. Saver replies for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the file whose plain load is in flight. Loader cancel and error replies for other
	 * names are ignored.
	 */
	private String loadingFile;
	/**
	 * Empty means no load is waiting. A non-empty name is loaded once the running save ends.
	 */
	private String pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Count of downloads holding the foreground notification. It is never left below zero.
	 */
	private int activeDownloads;

	/**
	 * Null whenever empty, because removePending drops an empty set, so every reader checks for
	 * null.
	 */
	private Set<String> pendingDownloads; // URIs of downloads started by
											// this service

	private long lastSaveTime;
	private long lastUpdateTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Listener to notify clients of file status changes.
	 */
	private CacheBinding.StatusListener listener;

	/**
	 * Reports deletions from the map as DELETED or ERROR broadcasts. It is reattached to every map
	 * that becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String url, String path, boolean result) {
			if (result) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Instance field initializers run in textual order, so deleteListener must stay declared above
	 * this line or the map would get a null delete listener. cacheListener is declared below, so
	 * it is attached in onCreate instead.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Each status change marks the cache dirty and broadcasts the state name and URI, then
	 * forwards the change to a bound listener.
	 */
	private CacheBinding.StatusListener cacheListener = new CacheBinding.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
			// Marking the cache updated first means the listener call below already sees it as
			// dirty.
			markUpdated();

			// address audio-cache clients
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_AUDIO_CACHE_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_STATE, state.name());
			intent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_FILE, fileName);
			localBroadcastManager.sendBroadcast(intent);

			// address any activity that has registered for such events
			if (listener != null)
				listener.onStatusChanged(fileName, state);

		}
	};

	/**
	 * Register the supplied cache with the named file.
	 * 
	 * @param fileName
	 *            name of file to register the cache for
	 * @param cache
	 *            cache for file; null removes the registration.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored, and a null cache removes the registration.
		// ConcurrentHashMap rejects null keys and values, which these checks keep out.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (cache != null)
					cacheMaps.put(fileName, cache);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns the cache registered with the named file.
	 * 
	 * @param fileName
	 *            name of file the cache is registered for
	 * @return the registered cache, or null if there is none
	 */
	public static AudioCacheMap findCache(String fileName) {
		// Returns null for an empty name or before anything has been registered.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	/**
	 * Mark that the cache has been updated
	 */
	void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Starts the updater that records a file downloaded for a cache other
	 * than the current one.
	 * 
	 * @param cacheFileName
	 *            name of the file the owning cache is saved under
	 * @param key
	 *            URI of the downloaded file
	 * @param path
	 *            local path of the downloaded file
	 * @param source
	 *            intent whose extras are passed on, may be null
	 */
	void startSetDownloaded(String cacheFileName, String key, String path,
			Intent source) {
		// Nothing is recorded unless the cache name, key and path are all non-empty.
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null
				&& !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updateIntent = new Intent(
					"net.mivorio.dev260045.app460951.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			// The source extras are copied first so the explicit extras below overwrite any
			// same-named keys from the downloader broadcast. The autoplay extras are carried along
			// with them.
			if (source != null)
				updateIntent.putExtras(source.getExtras());
			updateIntent.putExtra(
					"net.mivorio.dev260045.app460951.extra.AUDIO_CACHE_FILENAME",
					cacheFileName);
			updateIntent.putExtra("net.mivorio.dev260045.app460951.extra.KEY", key);
			updateIntent.putExtra("net.mivorio.dev260045.app460951.extra.PATH", path);
			// On API 26 and later, a service started this way has to call startForeground shortly
			// after starting.
			ContextCompat.startForegroundService(this, updateIntent);
		}
	}

	/**
	 * Save the cache if it has changed since the last save.
	 */
	private void saveIfChanged() {
		// Saves under currentFile. If that is empty, startSaver does nothing.
		if (isDirty()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Records that no saved cache exists for the named file, so that it is
	 * not requested again.
	 * 
	 * @param context
	 *            context providing the preferences
	 * @param fileName
	 *            name of the file without a saved cache
	 */
	private static void markNotFound(Context context, String fileName) {
		// The key format "notfound_" + name and the preferences name must match what requestLoad
		// reads. The service only ever sets this flag to true, and apply writes it asynchronously.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the supplied cache under fileName and starts saving it.
	 * 
	 * @param fileName
	 *            name of the file to save the cache to
	 * @param map
	 *            cache to save
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		// Only one save per name can be in flight. Starting a save for a different name replaces
		// savingFile, so AudioCacheSaverReceiver will ignore the earlier save's reply.
		if (fileName != null && fileName.length() > 0 && map != null
				&& !fileName.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the name, so the map is registered under that name
			// before the saver starts.
			registerCache(fileName, map);
			saveIntent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME",
					fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Tests if the cache has been updated since it was last saved.
	 * 
	 * @return true, if the cache has unsaved changes
	 */
	private boolean isDirty() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Merges the current cache into the cache registered for the supplied
	 * fileName, makes that the current cache, then deletes the fileName's
	 * saved cache.
	 * 
	 * @param fileName
	 *            name of file providing cache
	 * @return true, if a cache was registered for fileName
	 */
	boolean mergeCache(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& !fileName.equals(currentFile)) {
			AudioCacheMap theCache = findCache(fileName);
			if (theCache != null) {
				if (theCache != null) {
					// Re-pointing the listeners makes status changes and deletions on the adopted
					// map reach this service.
					theCache.deleteListener = deleteListener;
					theCache.listener = cacheListener;
					// Entries gathered in the current map are copied into the loaded one. The
					// loaded map then becomes current and is registered under currentFile, not
					// under fileName.
					if (theCache != cache && cache != null)
						theCache.copyFrom(cache);
					cache = theCache;
					registerCache(currentFile, cache);
				}
				// Once merged, the saved cache file is deleted in the background. It is then
				// marked not-found and unregistered, so requestLoad will not ask for it again.
				File f = getFileStreamPath(fileName);
				String path = f.getAbsolutePath();
				if (f.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteResult(boolean success) {
							// ignore
						}
					}).execute(new String[] { path });
				}
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && cacheMaps != null)
					cacheMaps.remove(fileName);
				return true;
			}
		}
		return false;
	}

	// region File Downloader Receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// download() stamps this extra with the current file at request time. If the current
			// file has changed since, the reply counts as belonging to another cache even though
			// the URI may still be in the current map.
			String cacheFileName = intent
					.getStringExtra("net.mivorio.dev260045.app460951.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = cacheFileName != null
					&& cacheFileName.equals(currentFile);

			if ("net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");

				// Events for other caches are still handled when the current map holds the URI.
				if (uri != null && uri.length() > 0
						&& (isCurrentFile || cache.hasItem(uri))) {
					String toPath = intent
							.getStringExtra("net.mivorio.dev260045.app460951.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					// Marking the URI pending means its final reply calls finishDownload even when
					// it arrives for a cache other than the current one.
					markPending(uri);

					// cache item will be updated and will notify listeners via
					// the status listener
					Intent downloadIntent = new Intent();
					downloadIntent
							.setAction(BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADING);
					downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI,
							uri);
					downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH,
							toPath);
					localBroadcastManager.sendBroadcast(downloadIntent);
				}
			}

			if ("net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						String toPath = intent
								.getStringExtra("net.mivorio.dev260045.app460951.extra.TO_PATH");
						// This flag is cleared again by deleteItem.
						cache.setFlag(uri, true);
						cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);

						// *** BEGIN AUTOPLAY SUPPORT ***
						if (autoplay) {
							PendingIntent intentAutoplay = intent
									.getParcelableExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT");
							if (intentAutoplay != null) {
								try {
									intentAutoplay.send();
								} catch (PendingIntent.CanceledException e) {
									// if we can't autoplay, there's not
									// much to do about it
								}
							}
						}
						// *** END AUTOPLAY SUPPORT ***


						boolean isActiveDownload = isCurrentFile
								|| isPending(uri);

						// remove pending status
						removePending(uri);

						Intent downloadIntent = new Intent();
						downloadIntent
								.setAction(BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADED);
						downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI, uri);
						downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(downloadIntent);

						// close/reset up notification immediately if this is
						// an
						// active download
						if (isActiveDownload)
							finishDownload();
					}

					// record the download in the cache it belongs to
					if (!isCurrentFile) {
						String toPath = intent
								.getStringExtra("net.mivorio.dev260045.app460951.extra.TO_PATH");
						startSetDownloaded(cacheFileName, uri, toPath, intent);
					}
				}
			}

			if ("net.mivorio.dev260045.app460951.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& (isCurrentFile || cache.hasItem(uri))) {
					long total, progress;
					progress = intent.getLongExtra(
							"net.mivorio.dev260045.app460951.extra.PROGRESS_BYTES", 0);
					total = intent.getLongExtra(
							"net.mivorio.dev260045.app460951.extra.TOTAL_BYTES", 0);

					String title = "", toPath = "";
					toPath = intent
							.getStringExtra("net.mivorio.dev260045.app460951.extra.TO_PATH");
					// For example, "/x/cache/a.mp3" shows as "a.mp3".
					if (toPath != null)
						title = fileNameOf(toPath);
					Notification notification = createNotificationBuilder()
							.setContentText(title)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground in download(), so progress replaces the
					// foreground notification rather than adding one.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			}

			if ("net.mivorio.dev260045.app460951.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& (isCurrentFile || cache.hasItem(uri))) {

					// switch to the cancelled state
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

					// Only downloads this service counted are released.
					if (isCurrentFile || isPending(uri)) {
						// remove pending status
						removePending(uri);
						finishDownload();
					}

				}
			}

			if ("net.mivorio.dev260045.app460951.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& (isCurrentFile || cache.hasItem(uri))) {

					// switch to the error state
					cache.setStatus(uri, CacheItem.CacheState.ERROR);
					String error = intent
							.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
					// With a message, the text is sent. Otherwise a generic error with an empty
					// file is broadcast.
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent
								.setAction(BROADCAST_ACTION_AUDIO_CACHE_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_FILE, error);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();

					if (isCurrentFile || isPending(uri)) {
						// remove pending status
						removePending(uri);
						finishDownload();
					}
				}
			}
		}

	}
	// endregion

	/**
	 * Broadcast receiver that handles responses from save operations.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Only a successful save clears the dirty state. Cancel and error leave the
					// cache dirty, so the next finishDownload or onDestroy tries again.
					markSaved();

					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_ACTION_AUDIO_CACHE_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(saveIntent);

					// Every outcome clears savingFile so the same name can be saved again, then
					// starts any load that was waiting on this save.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}

			} else if ("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver that handles responses from load operations.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// LOADED with MERGE_AND_DELETE answers requestLoad and is merged into the current
			// cache. A plain LOADED answers startLoading and is accepted only if its file is still
			// current, so a load that finishes after a switch is dropped.
			if ("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filenameLoaded = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				if (filenameLoaded != null && filenameLoaded.length() > 0) {
					if (intent.getBooleanExtra(
							"net.mivorio.dev260045.app460951.extra.MERGE_AND_DELETE", false)) {
						if (mergeCache(filenameLoaded)) {
							markUpdated();
							broadcastLoaded(filenameLoaded);
						}
					} else if (filenameLoaded.equals(currentFile)) {
						// With merge true, if the loader registered a new map under this name,
						// entries recorded in the placeholder map meanwhile are copied into it.
						switchFile(filenameLoaded, true);
						if (filenameLoaded.equals(pendingFile))
							pendingFile = "";
						markUpdated();
						broadcastLoaded(filenameLoaded);
						loadingFile = "";
					}
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				// A missing file for a merge request is remembered so requestLoad skips it from
				// then on. A missing file for a plain load is reported as an error.
				if (intent.getBooleanExtra(
						"net.mivorio.dev260045.app460951.extra.MERGE_AND_DELETE", false)) {
					// mark the file as not-found so we don't attempt to load
					// it again
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
				// Failed merge loads are not reported to clients.
				if (!intent.getBooleanExtra(
						"net.mivorio.dev260045.app460951.extra.MERGE_AND_DELETE", false)
						&& fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Broadcast receiver used internally to listen for responses from cache
	 * updater tasks.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.KEY");
				if (key != null && key.length() > 0) {

					String path = intent
							.getStringExtra("net.mivorio.dev260045.app460951.extra.PATH");
					if (intent.getBooleanExtra(
							"net.mivorio.dev260045.app460951.extra.AUTOPLAY", false)) {
						PendingIntent intentAutoplay = intent
								.getParcelableExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT");
						if (intentAutoplay != null) {
							try {
								intentAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// if we can't autoplay, there's not much
								// to
								// do about it
							}
						}
					}

					// Only downloads this service counted release the foreground state. Others are
					// just reported.
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						finishDownload();
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action)) {
				final String key = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.KEY");
				if (key != null && key.length() > 0) {
					// close/reset up notification immediately
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			} else if ("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent
						.getStringExtra("net.mivorio.dev260045.app460951.extra.KEY");
				if (key != null && key.length() > 0) {
					// close/reset up notification immediately
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Create the builder for download notifications.  This may be called
	 * many times during a single download session but only one notification
	 * will be displayed;  a new notification will be opened each time a
	 * download begins, and that new notification will be removed at the end of
	 * the session (i.e. when the final download finishes or is cancelled).
	 * @return notification builder
	 */
	private NotificationCompat.Builder createNotificationBuilder() {
		// Built once and reused for the whole session. The channel id must match the channel
		// created in onCreate, and onlyAlertOnce keeps progress updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Mark that the cache has been saved
	 */
	void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Remove the URI identified by key from the set of pending downloads.
	 * 
	 * @param key
	 *            remove pending status of item identified by key.
	 */
	void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Clamping at zero keeps extra calls from driving the count negative. When it reaches zero,
	 * the cache is saved if dirty and the notification is removed with the foreground state.
	 */
	void finishDownload() {
		// close/reset up notification immediately
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			// save the cache if it has changed
			saveIfChanged();
			// cancel notification
			stopForeground(true);
		}
	}

	/**
	 * Extract filename from a path string.
	 * 
	 * @param path
	 *            path using '/' or '\' as separator
	 * 
	 * @return the extracted filename
	 */
	static String fileNameOf(String path) {
		// For example, "a/b/c.mp3" becomes "c.mp3" and "C:\x\y.mp3" becomes "y.mp3". A backslash
		// is only used when there is no '/', a trailing separator yields "", and null yields "".
		if (path == null)
			return "";
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0)
			path = path.substring(i + 1);
		return path;
	}

	/**
	 * Save cache file-system map.
	 * 
	 * @param srcName
	 *            name of source media
	 */
	private void saveCache(String srcName) {
		startSaver(srcName, cache);
	}

	/**
	 * Add the URI represented by key to the set of pending downloads.
	 * 
	 * @param key
	 *            register key as a pending item.
	 */
	private void markPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	// region Broadcast Messages
	final void broadcastError() {
		// notify clients
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_AUDIO_CACHE_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_FILE, "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * A second load of the name already loading is skipped.
	 */
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& !fileName.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loadIntent);
			if (fileName.equals(pendingFile))
				pendingFile = "";
		}
	}

	/**
	 * Downloads the file at fileUri into the cache.
	 * 
	 * @param fileUri
	 *            uri of file to download
	 * @param overwrite
	 *            if true, download even if the file is already cached
	 * @param autoplay
	 *            if true, the autoplay intent is sent once the file is
	 *            downloaded
	 * @param autoplayIntent
	 *            intent sent for autoplay, may be null
	 * @return true, if the file is already cached or pending, or its download
	 *         was started
	 */
	public final boolean download(String fileUri, boolean overwrite,
							boolean autoplay, PendingIntent autoplayIntent) {
		// An already pending URI returns true without touching the counter or the notification.
		if (isPending(fileUri))
			return true;
		Notification notification = createNotificationBuilder()
				.setContentText("").build();
		// Every call that passes the pending check counts as an active download and puts the
		// service in the foreground. finishDownload lowers the count again.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && fileUri != null && fileUri.length() > 0) {
			// A cached entry whose file no longer exists on disk falls through and is downloaded
			// again.
			if (!overwrite && cache.isCached(fileUri)) {
				// utilize existing file
				String path = cache.getItemPath(fileUri);
				File f = new File(path);

				// verify that the file exists
				if (f.exists()) {
					cache.setStatus(fileUri, CacheItem.CacheState.READY);
					// notify clients
					Intent existsIntent = new Intent();
					existsIntent
							.setAction(BROADCAST_ACTION_AUDIO_CACHE_ALREADY_IN_CACHE);
					existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					existsIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI,
							fileUri);
					existsIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH,
							path);
					localBroadcastManager.sendBroadcast(existsIntent);
					finishDownload();
					return true;
				}
			}

			if (CachePolicy.isWritable()) {
				cache.setStatus(fileUri, CacheItem.CacheState.QUEUED);

				// delegate to file-downloader service
				File f = new File(cache.getDirectory());
				f.mkdirs();
				String destName = cache.makePath(fileUri);
				// The target path is recorded before the download starts, so getItemPath already
				// returns it while the file is downloading. TO_PATH is read back from the cache.
				cache.setPath(fileUri, destName);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fileUri);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.TO_PATH",
						cache.getItemPath(fileUri));
				intent.putExtra("net.mivorio.dev260045.app460951.extra.ACCEPT_HEADER", "audio/*");
				// *** BEGIN AUTOPLAY SUPPORT ***
				intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", autoplay);
				// *** END AUTOPLAY SUPPORT ***
				// provide metadata indicating that the downloaded file is
				// associated with some file in some audio cache
				intent.putExtra("net.mivorio.dev260045.app460951.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT",
							autoplayIntent);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.OVERWRITE", overwrite);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"net.mivorio.dev260045.app460951.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(intent);
				// Marked pending so a repeated download() returns early, and so the final
				// DOWNLOADED, CANCELLED or ERROR reply calls finishDownload.
				markPending(fileUri);
			} else {
				finishDownload();
				return false;
			}

			return true;
		}
		finishDownload();
		return false;
	}

	final void broadcastDeleted(String fileUri, String path) {
		// notify clients
		Intent delIntent = new Intent();
		delIntent.setAction(BROADCAST_ACTION_AUDIO_CACHE_DELETED);
		delIntent.addCategory(Intent.CATEGORY_DEFAULT);
		delIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI, fileUri);
		delIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH, path);
		localBroadcastManager.sendBroadcast(delIntent);
	}

	final void broadcastDownloaded(String fileUri, String path) {
		// notify clients
		Intent downloadIntent = new Intent();
		downloadIntent.setAction(BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADED);
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FROM_URI,
				fileUri);
		downloadIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_TO_PATH, path);
		localBroadcastManager.sendBroadcast(downloadIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_AUDIO_CACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String path, String error) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_AUDIO_CACHE_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE",
				error);
		errorIntent.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_STATUS_CHANGE_FILE, path);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_AUDIO_CACHE_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// endregion

	@Override
	public IBinder onBind(Intent intent) {
		// return instance of Binding for clients
		return new ServiceBinder<CacheBinding>(this);
	}

	// region Service Lifecycle
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// notification channels are necessary since API 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared EMPTY map is replaced, so the listener below is never attached
		// to a shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.listener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app460951.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the receivers are unregistered, so this save's reply never reaches this
		// instance. It also has to run before cache is nulled, because startSaver registers the
		// map in the static registry, where it outlives the service.
		saveIfChanged();
		if (cache != null) {
			// The map stays reachable through the static registry, so both listeners are detached
			// to keep it from calling into a destroyed service.
			cache.listener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.START")) {
			// nothing to do for a plain start
		} else if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
			// A missing name falls back to the current file. If both are empty, the save is
			// skipped.
			if (fileName == null || fileName.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			if (!intent.getBooleanExtra("net.mivorio.dev260045.app460951.extra.ONLY_IF_CHANGED", false)
					|| isDirty())
				saveCache(fileName);
		} else if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.LOAD_CACHE")) {
			// handle load-cache intent
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			startLoading(fileName);
		} else if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.SET_ITEM")) {
			// set-item requests are ignored
		} else if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra(
					"net.mivorio.dev260045.app460951.extra.OVERWRITE", false);

			// *** BEGIN AUTOPLAY SUPPORT ***
			boolean autoplay = intent.getBooleanExtra(
					"net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
			PendingIntent intentAutoplay = intent
					.getParcelableExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT");
			// *** END AUTOPLAY SUPPORT ***

			download(fileUri, overwrite, autoplay, intentAutoplay);
		} else if (action.equals("net.mivorio.dev260045.app460951.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra(
					"net.mivorio.dev260045.app460951.extra.FROM_URI");
			deleteItem(fileUri);
		}

		// do not restart after being killed
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	// endregion

	// region Getters/Setters

	/**
	 * Sets the item identified by key to the specified state. This method can
	 * be used to mark items as "SKIPPED," for example.
	 * 
	 * @param fileUri
	 *            the uri of the file to set the state of
	 * @param value
	 *            the new state of the identified file
	 */
	@Override
	public final void setItemStatus(String fileUri, CacheItem.CacheState value) {
		if (cache != null)
			cache.setStatus(fileUri, value);
	}

	/**
	 * Sets the flag of the item identified by fileUri.
	 * 
	 * @param fileUri
	 *            the uri of the file to set the flag of
	 * @param value
	 *            the new flag value
	 */
	public final void setItemFlag(String fileUri, boolean value) {
		if (cache != null)
			cache.setFlag(fileUri, value);
	}

	/**
	 * Returns item identified by the fileUri, or a default item if there is
	 * no cache.
	 * 
	 * @param fileUri
	 *            URI of file whose item we wish to retrieve
	 * @return the item for fileUri
	 */
	@Override
	public final CacheItem getItem(String fileUri) {
		if (cache != null)
			return cache.getItem(fileUri);
		else
			return CacheItem.createDefault();
	}

	/**
	 * Tests if cache contains item with the specified fileUri
	 * 
	 * @param fileUri
	 *            URI for item we wish to retrieve
	 * @return true if cache contains item with the specified key
	 */
	@Override
	public final boolean hasItem(String fileUri) {
		if (cache != null)
			return cache.hasItem(fileUri);
		else
			return false;
	}

	/**
	 * @param fileUri
	 *            URI for item that is to be tested for presence in cache.
	 * @return true if the item is currently downloaded and cached; false, if
	 *         not present, or not yet downloaded
	 */
	@Override
	public final boolean isCached(String fileUri) {
		if (cache != null)
			return cache.isCached(fileUri);
		else
			return false;
	}

	/**
	 * Returns the local filesystem path for the specified item (or the empty
	 * string, if there is no cache).
	 * 
	 * @param fileUri
	 *            URI for item we wish local path of
	 * @return local filesystem path for the specified item.
	 */
	@Override
	public final String getItemPath(String fileUri) {
		if (cache != null)
			return cache.getItemPath(fileUri);
		else
			return "";
	}

	/**
	 * Sets any progress data related to the file represented by fileUri.
	 * 
	 * @param fileUri
	 *            URI of file to associate with this progress
	 * @param progress
	 *            progress parameter (this can be any meaningful metric
	 *            acceptable to clients of the cache).
	 */
	@Override
	public final void setItemProgress(String fileUri, int progress) {
		if (cache != null)
			cache.setProgress(fileUri, progress);
	}

	/**
	 * Requests that the saved cache of the named file be merged into the
	 * current cache, unless that file is known to have no saved cache.
	 * 
	 * @param newFileName
	 *            name of the file whose saved cache is to be merged
	 */
	@Override
	public final void requestLoad(String newFileName) {
		// The saved cache is requested only if it has not been recorded as missing and the name is
		// not the current file. The loader's reply is handled as a merge.
		if (newFileName.length() > 0) {
			boolean notfound = false;
			if (newFileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService",
						MODE_PRIVATE);
				if (prefs != null)
					notfound = prefs.getBoolean("notfound_" + newFileName,
							false);
			}

			// new cache map for this file
			if (!notfound
					&& (!newFileName.equals(currentFile))) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FILENAME",
						newFileName);
				loadIntent.putExtra("net.mivorio.dev260045.app460951.extra.MERGE_AND_DELETE",
						true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Tests if file identified by key is pending download.
	 * 
	 * @param key
	 *            URI of file being tested
	 * @return true, if file is pending download
	 */

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * Requests that the current file be set. Clients do not initiate the actual
	 * load event but merely provide the details for setting the current file
	 * (and associated cache). The service autonomously decides whether to
	 * satisfy the request.
	 * 
	 * @param fileName
	 *            filename associated with loaded cache.
	 */
	@Override
	public final void setCurrentFile(String fileName) {
		// An unchanged name is a no-op. The first file switches with merge so entries gathered
		// before any file was set carry over. Otherwise the old cache is saved under the old name
		// and the switch happens without merging.
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) {
					// user merely wants to change the title
					return;
				} else if (currentFile == null || currentFile.length() <= 0) {
					switchFile(fileName, true);
					return;
				} else {
					registerCache(currentFile, cache);
					saveCache(currentFile);
				}
			}
			switchFile(fileName, false);
		}
	}

	/**
	 * Formally switches out the old cache for the cache registered under
	 * fileName. If no cache is registered, a new one is created, registered
	 * and loading of its saved state is started.
	 * 
	 * @param fileName
	 *            filename associated with the newly-loaded cache
	 * @param merge
	 *            set true to copy the current cache into the registered cache.
	 */
	private void switchFile(String fileName, boolean merge) {
		// An unknown name gets a fresh map, holding the current entries when merging, and its
		// saved state is loaded. currentFile is
		// set last; the LOADED reply is handled only after this returns, and it is accepted only
		// if its name matches currentFile.
		AudioCacheMap theCache = findCache(fileName);
		if (theCache == null) {
			AudioCacheMap fresh = new AudioCacheMap(deleteListener);
			if (merge && cache != null)
				fresh.copyFrom(cache);
			cache = fresh;
			cache.listener = cacheListener;
			registerCache(fileName, cache);
			startLoading(fileName);
		} else {
			theCache.deleteListener = deleteListener;
			theCache.listener = cacheListener;
			if (merge && cache != null && theCache != cache)
				theCache.copyFrom(cache);
			cache = theCache;
		}
		currentFile = fileName;
	}

	/**
	 * Downloads the supplied item unless it is already locally cached.
	 * 
	 * @param fileUri URI of file to download
	 * @return true, if the file is already cached or pending, or its download
	 *    was started
	 */
	public final boolean downloadIfAbsent(final String fileUri) {
		return download(fileUri, false, false, null);
	}

	/**
	 * Cancels download to fileUri, if it is queued or downloading.
	 *
	 * @param fileUri URI of file
	 */
	public final void cancelDownload(String fileUri) {
		if (cache != null && fileUri != null && fileUri.length() > 0){
			CacheItem.CacheState state = cache.getStatus(fileUri);
			// Only queued or downloading items are cancelled. The cache state changes when the
			// downloader's CANCELLED reply arrives.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent downloader = new Intent("net.mivorio.dev260045.app460951.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				downloader
						.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fileUri);
				downloader.putExtra("net.mivorio.dev260045.app460951.extra.TIMESTAMP",
						System.currentTimeMillis());
				downloader
						.putExtra("net.mivorio.dev260045.app460951.extra.AUDIO_CACHE_FILENAME",
								currentFile);
				startService(downloader);
			}
		}
	}

	/**
	 * Returns true whenever the item was cached and the policy allows writing, whether or not the
	 * file still existed. The outcome of an actual delete is broadcast later.
	 */
	public final boolean deleteItem(final String fileUri) {
		// see if delete is allowed by current policy;
		if (cache != null && fileUri != null && fileUri.length() > 0 && 
			CachePolicy.isWritable() &&
			cache.isCached(fileUri)) {
			// local path of the cached file
			final String absPath = cache.getItemPath(fileUri);
			if (absPath != null && absPath.length() > 0) {
				// remove file from filesystem
				File f = new File(absPath);
				if (f.exists()) {
					// use delete task to queue file deletion
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onDeleteResult(boolean success) {
							if (success) {
								cache.setFlag(fileUri, false);
								cache.setStatus(fileUri,
										CacheItem.CacheState.READY);
								broadcastDeleted(fileUri, absPath);
							} else {
								broadcastErrorMessage(fileUri,
										getString(
												R.string.unable_to_delete_file,
												absPath));
							}
						}
					}).execute(new String[] { absPath });
					return true;
				}
				// The file is already gone, so the entry is reset at once and no broadcast is
				// sent.
				cache.setFlag(fileUri, false);
				cache.setStatus(fileUri,
						CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
	// endregion

}
