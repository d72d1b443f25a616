package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. The id is
 * the owning screen's class name; bundled assets are opened as folder + "/" + uri.
 */
class Playlist {
	/**
	 * MANUAL: the user asked for the next track. TRACK_ENDED: the current track finished playing.
	 */
	enum AdvanceReason { MANUAL, TRACK_ENDED }

	enum PlaylistSource { AUTOMATIC }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	private static final Random random = new Random();

	final String id;
	final String folder;
	PlaylistSource source;
	ShuffleMode shuffleMode;
	RepeatMode repeatMode;
	AudioService.PlayerState playerState;
	private final List<AudioItem> items;
	private int currentIndex;

	private Playlist(String id, String folder, PlaylistSource source, ShuffleMode shuffleMode,
			RepeatMode repeatMode, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.source = source;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = items;
	}

	/**
	 * A playlist needs the manager (load, expand, save) when any of its tracks is not a bundled
	 * asset; one of assets only is built at once from the arrays.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return items.get(index);
	}

	AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two playlists match when they belong to the same screen, whatever their tracks.
	 */
	boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the track to play next and returns false when there is none. A finished track
	 * repeats under ONE_TRACK; shuffle picks any other track; otherwise the next one in order,
	 * wrapping to the first after the last when asked by the user or under ALL_TRACKS.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			int index = random.nextInt(items.size() - 1);
			currentIndex = index < currentIndex ? index : index + 1;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before the current one, from the first to the last.
	 */
	void previous() {
		if (!items.isEmpty()) {
			currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
		}
	}

	/**
	 * Shared task state of the loader and the expander; CANCEL sets state to CANCELLED.
	 */
	static class FileTask {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		void cancel() {
			state = LoaderState.CANCELLED;
		}

		/**
		 * Marks the task done, unless it was cancelled meanwhile.
		 */
		void finish(LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file in the app's private files. timestamp is
	 * the time the file was saved, in milliseconds.
	 */
	static class PlaylistLoader extends FileTask {
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no file, and IOException when it cannot be
		 * read as a playlist.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					items.add(new AudioItem(t.getString("uri"), t.getString("title"),
							t.getString("description"), AudioItem.TrackType.valueOf(t.getString("type"))));
				}
				playlist = new Playlist(json.getString("id"), json.optString("folder", null),
						PlaylistSource.valueOf(json.getString("source")),
						ShuffleMode.valueOf(json.getString("shuffleMode")),
						RepeatMode.valueOf(json.getString("repeatMode")), items);
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
			finish(LoaderState.FINISHED);
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
						.put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex)
						.put("timestamp", System.currentTimeMillis()).put("items", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish(LoaderState.FINISHED);
		}
	}

	/**
	 * Builds a playlist from a screen's four string arrays: files, titles, descriptions and track
	 * types ("asset", "remote" or "stream"). A screen fills id (its class name), path (its asset
	 * folder) and the modes; the manager copies them from the playlist it expands.
	 */
	static class PlaylistExpander extends FileTask {
		String id;
		String path;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file until done or cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(trackTypes[i])));
			}
			finish(LoaderState.FINISHED);
			return this;
		}

		Playlist build() {
			return new Playlist(id, path, source, shuffleMode, repeatMode, new ArrayList<>(items));
		}
	}
}
