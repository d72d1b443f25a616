/*
 * Runs every job once for each screen that screensInBuild picks from SCREENS, opening it with the
 * inherited open and then clicking its rows, buttons and context items as a user would. Playback
 * and dialogs answer later than the click, so each check polls with waitFor until the player state
 * or dialog matches. The track-info tests share trackInfo, which picks context item 6 for a row,
 * waits for that row's dialog, reads one field, closes the dialog and drops it so the next call
 * gets a freshly prepared one.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/** The jobs that every screen has, run from the launcher as a user runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenHost {

	/**
	 * {0} is the screen string given to the constructor, so screen "92979" runs as Radio92979.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> screens() {
		return screensInBuild(SCREENS);
	}

	public ScreenJobsTest(String screen) {
		super(screen);
	}

	@Test
	public void opensWithItsPlaylist() throws Exception {
		open();
		// The array is found by name, e.g. "Radio92979_track_titles" for screen "92979";
		// getIdentifier gives 0 when no such array exists, and getStringArray then throws, failing
		// the test.
		String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
				"Radio" + screen + "_track_titles", "array", app.getPackageName()));
		// Same count and the same first title show the adapter lists the playlist in resource
		// order.
		assertEquals(titles.length, recycler().getAdapter().getItemCount());
		assertEquals(titles[0], playlist().getItem(0).title);
	}

	@Test
	public void playsATappedTrackWithItsControls() throws Exception {
		open();
		// Before any track plays, a PlaylistScreen must keep every one of these controls GONE.
		if (activity instanceof PlaylistScreen) {
			for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat}) {
				assertEquals(View.GONE, activity.findViewById(id).getVisibility());
			}
		}
		// Tapping row 0 is what starts playback; the following states are reached only in this
		// order: Playing, Paused, Playing, Stopped.
		recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
		waitFor(() -> audio.getPlayerState() == AudioService.PlayerState.Playing);
		// While playing, the service must have posted a foreground notification.
		assertNotNull(shadowOf(audio).getLastForegroundNotification());
		activity.findViewById(R.id.pause).performClick();
		waitFor(() -> audio.getPlayerState() == AudioService.PlayerState.Paused);
		activity.findViewById(R.id.play).performClick();
		waitFor(() -> audio.getPlayerState() == AudioService.PlayerState.Playing);
		activity.findViewById(R.id.stop).performClick();
		waitFor(() -> audio.getPlayerState() == AudioService.PlayerState.Stopped);
	}

	/** Track info from the context menu: the asset's and the remote file's tags, the stream's status. */
	@Test
	public void showsTrackInfoForEachKindOfTrack() throws Exception {
		// The artist is registered for the remote track's URL before open, so it is in place when
		// row 1's info is read.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/tone.mp3", new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		open();
		if (contextMenuItem(0, 6) == null) {
			return; // Radio120822 offers no track info.
		}
		// Row 0, the bundled asset, carries no artist tag and shows "", row 1 shows the registered
		// artist, and row 2, the live stream, must show some status text.
		assertEquals("", trackInfo(0, R.id.artist_text));
		assertEquals("Remote Artist", trackInfo(1, R.id.artist_text));
		assertTrue(trackInfo(2, R.id.shoutcast_text).length() > 0);
	}

	/** A live stream whose status page can't be read still shows its title, with no status. */
	@Test
	public void showsTrackInfoForAStreamWhoseStatusCannotBeRead() throws Exception {
		open();
		if (contextMenuItem(2, 6) == null) {
			return; // Radio120822 offers no track info.
		}
		// With the stream server down, reading row 2's status fails, yet trackInfo still finds the
		// dialog by its title.
		stopStreamServer();
		assertEquals("", trackInfo(2, R.id.shoutcast_text));
	}

	/**
	 * position is the playlist row and field the id of the TextView to read from its info dialog.
	 */
	private String trackInfo(int position, int field) throws Exception {
		String title = playlist().getItem(position).title;
		activity.onContextItemSelected(contextMenuItem(position, 6));
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The latest dialog can be an earlier, already dismissed one, so it only counts once
			// it is showing and its title starts with this row's title.
			TextView shown = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.title_text);
			// A live stream's title is followed by the song now playing.
			return shown != null && shown.getText().toString().startsWith(title);
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(field)).getText().toString();
		// button1 is the dialog's positive button, which closes it before the next look-up.
		dialog.findViewById(android.R.id.button1).performClick();
		// Robolectric prepares a managed dialog only when it creates it (Android does at each
		// showDialog), so the host drops it for the next look-up to be prepared as on a device.
		activity.removeDialog(2);
		return text;
	}
}
