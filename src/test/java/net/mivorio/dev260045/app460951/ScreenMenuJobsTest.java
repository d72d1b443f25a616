/*
 * Runs on the first 23 entries of SCREENS, as far as screensInBuild finds them in the build, and
 * checks track moves, shuffle and repeat, sharing, downloading and refreshing. Each test opens the
 * screen, acts through a view, the options menu or a context item, and reads the result back from
 * the playlist, the audio service or the cache. Where the service or a background job answers
 * later, waitFor polls until the state is reached.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.List;

/** The jobs that only the full screens have (all but the seven short ones). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuJobsTest extends ScreenHost {

	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> screens() {
		// copyOf keeps indexes 0 to 22; if SCREENS had fewer entries the copy would be padded with
		// nulls.
		return screensInBuild(Arrays.copyOf(SCREENS, 23));
	}

	public ScreenMenuJobsTest(String screen) {
		super(screen);
	}

	@Test
	public void movesToTheNextAndPreviousTrackAndShowsTheTime() throws Exception {
		open();
		Playlist playlist = playlist();
		recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
		// The current item is compared by reference, so the service must hold the very AudioItem
		// objects of this playlist.
		waitFor(() -> audio.getCurrentItem() == playlist.getItem(0) && audio.isPlaying());
		activity.findViewById(R.id.next).performClick();
		waitFor(() -> audio.getCurrentItem() == playlist.getItem(1) && audio.isPlaying());
		activity.findViewById(R.id.prev).performClick();
		waitFor(() -> audio.getCurrentItem() == playlist.getItem(0) && audio.isPlaying());
		// The elapsed time is filled in only once playback reports a position, hence the wait.
		waitFor(() -> ((TextView) activity.findViewById(R.id.time_current)).getText().length() > 0);
	}

	@Test
	public void setsShuffleAndRepeatFromTheMenu() throws Exception {
		open();
		// Each menu item sets its mode outright, whatever the mode was before.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
	}

	@Test
	public void cyclesShuffleAndRepeatFromTheIndicators() throws Exception {
		open();
		// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from SEQUENTIAL.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
		// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three clicks
		// end where the playlist started.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, playlist().repeatMode);
		}
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		// Context item 4 on row 0 must start an ACTION_SEND whose text holds that row's title.
		activity.onContextItemSelected(contextMenuItem(0, 4));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(playlist().getItem(0).title));
	}

	@Test
	public void keepsADownloadOfARemoteTrack() throws Exception {
		open();
		String uri = playlist().getItem(1).uri;
		// The download item is built by hand with group 11 and id 1; success is seen only as row
		// 1's uri showing up in the cache.
		activity.onContextItemSelected(new RoboMenu(activity).add(11, 1, 0, "Download"));
		waitFor(() -> cache.isCached(uri));
	}

	@Test
	public void refreshesItsPlaylist() throws Exception {
		open();
		// Clearing handled first means only intents sent after the refresh click can satisfy the
		// wait.
		handled.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> handled.stream().anyMatch(a -> a != null && a.endsWith(".action.EXPAND")));
		// After the refresh the list holds 3 rows.
		assertEquals(3, recycler().getAdapter().getItemCount());
	}

	@Test
	public void keepsThePlayingTrackWhenItsPlaylistIsRefreshed() throws Exception {
		open();
		Playlist before = playlist();
		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		waitFor(() -> audio.getCurrentItem() == before.getItem(1) && audio.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// A refresh swaps in a new Playlist object, so this waits until the service no longer
		// holds the old one.
		waitFor(() -> audio.getPlaylist() != before);
		assertEquals(playlist(), audio.getPlaylist());
		// The refreshed playlist must keep the playing track at index 1, the row tapped before.
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
	}
}
