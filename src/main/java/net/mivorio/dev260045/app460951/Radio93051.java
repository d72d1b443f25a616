/*
 * Playlist screen with id 93051 that wires Radio93051_PlaylistManager and its resources into
 * PlaylistScreen, returns its three track info helpers, and offers thin wrappers over inherited
 * track info methods.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 93051 screen; a track's info comes from its context menu through TrackInfoLookupListener,
 * TrackInfoReadyCallback and ShowTrackInfoRunnable.
 */
public class Radio93051 extends PlaylistScreen {
	public Radio93051() {
		super("93051", Radio93051_PlaylistManager.class, Radio93051_PlaylistManager::createLoadIntent,
				Radio93051_PlaylistManager::getCurrentPlaylist, Radio93051_PlaylistManager::setCurrentPlaylist,
				R.string.Radio93051_activity_title, R.layout.audio_list_row_radio93051, R.array.Radio93051_track_files,
				R.array.Radio93051_track_titles, R.array.Radio93051_track_descriptions, R.array.Radio93051_track_types);
	}

	@Override
	StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
		return new TrackInfoLookupListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable emptyTrackInfo(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	/**
	 * Its helpers' names for the track info steps.
	 */
	void onReceivedShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		// Passes item and info on unchanged.
		showTrackInfo(item, info);
	}

	void stopDialogTimeout() {
		// Pure delegation to endTrackInfoLookup, with no extra state.
		endTrackInfoLookup();
	}

	void setTrackInfo() {
		// Pure delegation to updateTrackInfoView.
		updateTrackInfoView();
	}
}
