/*
 * Checks Playlist.next and previous on a three-track playlist of an asset, a remote file and a
 * stream, under each repeat mode and under shuffle, for both track-ended and manual advances.
 * playlist builds it through PlaylistExpander without a context, and every playlist starts at
 * index 0.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * How the next track is chosen for each shuffle and repeat mode and advance reason.
 */
public class PlaylistTest {
	private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio93035", "folder");
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		return expander.expand(new String[] {"a.mp3", "http://localhost:8765/b.mp3", "http://localhost:8765/live"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "stream"}).build();
	}

	@Test
	public void nextFollowsShuffleRepeatAndReason() {
		Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(true, off.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// Under OFF, a track ending on the last index returns false. A manual next from there
		// wraps to 0, and previous from 0 wraps back to 2.
		assertEquals(false, off.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(true, off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(2, off.getCurrentIndex());

		Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertEquals(true, all.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, all.getCurrentIndex());

		Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats index 1 when the track ends, but a manual next still moves on to 2.
		assertEquals(true, one.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		Playlist shuffle = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// Each of twenty shuffled ends on three tracks must land on a different valid index, and
		// next never returns false here even with repeat OFF.
		for (int i = 0; i < 20; i++) {
			int from = shuffle.getCurrentIndex();
			assertEquals(true, shuffle.next(Playlist.AdvanceReason.TRACK_ENDED));
			assertNotEquals(from, shuffle.getCurrentIndex());
			assertEquals(true, shuffle.isValidIndex(shuffle.getCurrentIndex()));
		}
	}
}
