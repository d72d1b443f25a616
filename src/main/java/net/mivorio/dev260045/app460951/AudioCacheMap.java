/*
 * Keeps cache entries per track URI in a concurrent map, and download progress in a second map
 * that is never saved. Lookups through getItem fall back to a fresh default entry without storing
 * it, while the setters create and store one through itemFor. save writes the entries as one JSON
 * object keyed by URI and load rebuilds a map from it, so each saved state must name a CacheState
 * constant.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of the tracks, by URI: where each downloaded copy lives, its state and
 * whether it is kept. Saved to and loaded from a file in the app's private files.
 */
class AudioCacheMap {

	/**
	 * Told whether the file of a deleted entry was deleted.
	 */
	interface DeleteListener {
		void onDeleted(String url, String path, boolean result);
	}

	/**
	 * A single static map with no delete listener; writes through its setters reach everyone who
	 * holds this instance.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	CacheBinding.StatusListener listener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * @return the folder the downloaded copies are kept in
	 */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"Mivorio").getAbsolutePath();
	}

	/**
	 * @return the path a download of uri is kept under, unique for the URI
	 */
	String makePath(String uri) {
		// The hex of the URI's hash keeps apart two URIs with the same guessed file name; a
		// negative hash prints as eight hex digits, e.g. -1 gives "ffffffff".
		return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_"
				+ URLUtil.guessFileName(uri, null, null);
	}

	boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI reads as a default entry (empty name, NONE, not pinned) that is not
		// added, so reads never grow the map.
		return item != null ? item : CacheItem.createDefault();
	}

	boolean isCached(String uri) {
		return getItem(uri).pinned;
	}

	String getItemPath(String uri) {
		return getItem(uri).fileName;
	}

	CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.createDefault();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Sets the state of the entry and tells the listener when it changed.
	 */
	void setStatus(String uri, CacheItem.CacheState state) {
		CacheItem item = itemFor(uri);
		// Setting the same state again changes nothing and tells no one.
		if (item.state != state) {
			item.state = state;
			if (listener != null)
				listener.onStatusChanged(uri, state);
		}
	}

	void setFlag(String uri, boolean value) {
		itemFor(uri).pinned = value;
	}

	void setPath(String uri, String path) {
		itemFor(uri).fileName = path;
	}

	void setProgress(String uri, int value) {
		progress.put(uri, value);
	}

	/**
	 * Copies the entries of other into this map, replacing entries of the same URI.
	 */
	void copyFrom(AudioCacheMap other) {
		// Entries are shared, not cloned: both maps then hold the same CacheItem objects, so a
		// later change through either map is seen by both.
		items.putAll(other.items);
		progress.putAll(other.progress);
	}

	void save(Context context, String fileName) throws IOException {
		try {
			JSONObject json = new JSONObject();
			// Each entry is written with only fileName, state and pinned; progress and the
			// listeners are not kept.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
						.put("state", item.state.name()).put("pinned", item.pinned));
			}
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			// JSON failures reach callers as IOException, like write failures.
			throw new IOException(e);
		}
	}

	/**
	 * Throws FileNotFoundException when no map was saved under fileName.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A missing file throws FileNotFoundException here, outside the JSON try, so callers can
		// tell it apart from a corrupt file.
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		// The loaded map has neither a delete listener nor a status listener set.
		AudioCacheMap map = new AudioCacheMap(null);
		// An unknown state name makes valueOf throw IllegalArgumentException, which becomes
		// IOException just as malformed JSON or a missing field does.
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String uri = keys.next();
				JSONObject item = json.getJSONObject(uri);
				map.items.put(uri, new CacheItem(item.getString("fileName"),
						CacheItem.CacheState.valueOf(item.getString("state")), item.getBoolean("pinned")));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
