/*
 * Exercises Radio93035_PlaylistManager by calling onHandleIntent directly with EXPAND, SAVE, LOAD
 * and CANCEL intents built like the screen's, then comparing the broadcasts that result. Each test
 * starts with the shared playlist cleared. handle turns the broadcasts one intent caused into a
 * space-separated string such as "PLAYLIST_NOT_LOADED:STALE", so whole sequences compare at once.
 * The static shared playlist carries state between steps, and the JSON file in app-private storage
 * carries it between a save and a load.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives Radio93035's playlist manager with the intents that its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Broadcast actions are this prefix plus "broadcast." and a name, and requests are this prefix
	 * plus "action." and a name.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.";
	/**
	 * The extras' prefix lacks the Radio93035 segment that the action prefix has.
	 */
	private static final String EXTRA = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
	private static final String FILE = "Radio93035_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private Radio93035_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these five broadcasts are recorded.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		manager = Robolectric.buildIntentService(Radio93035_PlaylistManager.class).create().get();
		// The shared playlist is static, so it is cleared to keep one test's playlist out of the
		// next.
		Radio93035_PlaylistManager.setSharedPlaylist(null);
	}

	private String handle(Intent intent) {
		// Cleared first, so the result holds only what this intent caused.
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so the looper is idled before the
		// broadcasts are read.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder names = new StringBuilder();
		for (Intent b : broadcasts) {
			String status = b.getStringExtra(EXTRA + "STATUS");
			// For a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND this appends
			// "PLAYLIST_NOT_LOADED:NOT_FOUND ", and the final space is trimmed on return.
			names.append(b.getAction().substring(PREFIX.length() + "broadcast.".length()))
					.append(status == null ? "" : ":" + status).append(' ');
		}
		return names.toString().trim();
	}

	/** As Radio93035.expandPlaylist: the screen's empty playlist is shared, then EXPAND. */
	private Intent expandIntent() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Radio93035/radio_playlist_460951_260045_93035";
		expander.id = "net.mivorio.dev260045.app460951.Radio93035";
		// The manager expands into the playlist it finds shared, so that playlist must be set
		// before EXPAND is handled.
		Radio93035_PlaylistManager.setSharedPlaylist(expander.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio93035_PlaylistManager.class);
		// The four arrays give each track's file, title, description and type, and the manager
		// reads them by resource id.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio93035_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio93035_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio93035_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio93035_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Saving after expanding is why a successful expand answers PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(String file, long maxAge) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio93035_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", file);
		// This is the age the saved file may reach before LOAD answers STALE; the tests pass one
		// day or 1 ms.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	@Test
	public void expandBuildsTheScreensTracksWithTheirKinds() {
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expandIntent()));
		Playlist playlist = Radio93035_PlaylistManager.getSharedPlaylist();
		// The three tracks come from the Radio93035 arrays: an asset, a remote file on
		// localhost:8765 and a stream, in that order.
		assertEquals(3, playlist.size());
		assertEquals("Radio93035/radio_playlist_460951_260045_93035", playlist.folder);
		assertEquals("tone.mp3", playlist.getItem(0).uri);
		assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
		assertEquals("http://localhost:8765/tone.mp3", playlist.getItem(1).uri);
		assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
		assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(2).type);
		// isExpandable is checked against the same type and file arrays the intent named.
		assertEquals(true, Playlist.isExpandable(context, R.array.Radio93035_track_types, R.array.Radio93035_track_files));
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylist() {
		handle(expandIntent());
		Playlist saved = Radio93035_PlaylistManager.getSharedPlaylist();
		// Repeat mode and current index are changed after expanding, so the load must bring back
		// the saved values rather than the expander's.
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		Intent save = new Intent(PREFIX + "action.SAVE", null, context, Radio93035_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", FILE);
		assertEquals("PLAYLIST_SAVED", handle(save));
		// Clearing before loading ensures that what is checked came from the file.
		Radio93035_PlaylistManager.setSharedPlaylist(null);

		// 86400000 ms is one day, far more than the age of the file just written.
		assertEquals("PLAYLIST_LOADED", handle(loadIntent(FILE, 86400000L)));
		Playlist loaded = Radio93035_PlaylistManager.getSharedPlaylist();
		assertEquals(true, loaded.matches(saved));
		assertEquals(saved.folder, loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			// Titles and descriptions are compared separately as well as through matches.
			assertEquals(true, saved.getItem(i).matches(loaded.getItem(i)));
			assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
	}

	@Test
	public void loadFailuresAnswerNotLoadedWithTheirReason() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(loadIntent("missing.json", 86400000L)));
		try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// A file that exists but does not parse gives ERROR_LOADING, kept apart from a missing
			// file's NOT_FOUND.
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(loadIntent("broken.json", 86400000L)));
		handle(expandIntent());
		// Sleeping 5 ms makes the freshly saved file older than the 1 ms maximum age, so the load
		// answers STALE.
		Thread.sleep(5);
		assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(loadIntent(FILE, 1L)));
	}

	@Test
	public void cancelStopsAnExpansion() {
		Intent expand = expandIntent();
		Playlist before = Radio93035_PlaylistManager.getSharedPlaylist();
		// CANCEL goes through onStartCommand rather than onHandleIntent, so it is in effect before
		// the EXPAND handled next.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio93035_PlaylistManager.class), 0, 1);
		String answers = handle(expand);
		// The answer must begin with an ERROR broadcast whose STATUS is CANCELLED_EXPANDING; other
		// broadcasts may follow, but PLAYLIST_EXPANDED may not.
		assertEquals(true, answers.startsWith("ERROR:CANCELLED_EXPANDING"));
		assertEquals(false, answers.contains("PLAYLIST_EXPANDED"));
		// Cancelling leaves the very playlist object that expandIntent shared, and no file is
		// written.
		assertEquals(before, Radio93035_PlaylistManager.getSharedPlaylist());
		assertEquals(false, context.getFileStreamPath(FILE).exists());
	}
}
