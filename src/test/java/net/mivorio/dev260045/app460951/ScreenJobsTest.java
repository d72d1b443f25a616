package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/** The jobs that every screen has, run from the launcher as a user runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenHost {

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
		String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
				"Radio" + screen + "_track_titles", "array", app.getPackageName()));
		assertEquals(titles.length, recycler().getAdapter().getItemCount());
		assertEquals(titles[0], playlist().getItem(0).title);
	}

	@Test
	public void playsATappedTrackWithItsControls() throws Exception {
		open();
		recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
		waitFor(() -> audio.getPlayerState() == AudioService.PlayerState.Playing);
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
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/tone.mp3", new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		open();
		assertEquals("", trackInfo(0, R.id.artist_text));
		assertEquals("Remote Artist", trackInfo(1, R.id.artist_text));
		assertTrue(trackInfo(2, R.id.shoutcast_text).length() > 0);
	}

	private String trackInfo(int position, int field) throws Exception {
		ShadowDialog.reset();
		activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "Track info"));
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(playlist().getItem(position).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		String text = ((TextView) dialog.findViewById(field)).getText().toString();
		dialog.dismiss();
		return text;
	}
}
