package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The options and context menu jobs of the screens that have them (all but the seven short ones). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuJobsTest extends ScreenHost {

	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> screens() {
		return screensInBuild(Arrays.copyOf(SCREENS, 23));
	}

	public ScreenMenuJobsTest(String screen) {
		super(screen);
	}

	@Test
	public void setsShuffleAndRepeatFromTheMenu() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertNotNull(ShadowToast.getLatestToast());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		activity.onContextItemSelected(new RoboMenu(activity).add(4, 0, 0, "Share"));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(playlist().getItem(0).title));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		open();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			activity.onContextItemSelected(new RoboMenu(activity).add(group, 0, 0, "Set"));
			waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
		}
	}

	@Test
	public void keepsADownloadOfARemoteTrack() throws Exception {
		open();
		String uri = playlist().getItem(1).uri;
		activity.onContextItemSelected(new RoboMenu(activity).add(11, 1, 0, "Download"));
		waitFor(() -> cache.isCached(uri));
	}

	@Test
	public void refreshesItsPlaylist() throws Exception {
		open();
		handled.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> handled.stream().anyMatch(a -> a != null && a.endsWith(".action.EXPAND")));
		assertEquals(3, recycler().getAdapter().getItemCount());
	}
}
