/*
 * Playlist screen with id 93027 that passes its resources and Radio93027_PlaylistManager hooks to
 * PlaylistScreen and supplies the three track info helpers, while keeping the bad-page value and
 * six track strings itself for fillTrackInfoView.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 93027 screen; a track's info comes from its context menu through ShoutcastInfoListener,
 * TrackInfoLoadedListener and EmptyTrackInfoRunnable.
 */
public class Radio93027 extends PlaylistScreen {
	/**
	 * Its helpers' names for the bad status page and the track info fields.
	 */
	volatile String lastHtml;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;

	public Radio93027() {
		// Argument order decides which array supplies files, titles, descriptions and types;
		// swapping two resource ids would mismatch list rows without any compile error.
		super("93027", Radio93027_PlaylistManager.class, Radio93027_PlaylistManager::createLoadIntent,
				Radio93027_PlaylistManager::getCurrentPlaylist, Radio93027_PlaylistManager::setCurrentPlaylist,
				R.string.Radio93027_activity_title, R.layout.audio_list_row_radio93027, R.array.Radio93027_track_files,
				R.array.Radio93027_track_titles, R.array.Radio93027_track_descriptions, R.array.Radio93027_track_types);
	}

	@Override
	StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
		return new ShoutcastInfoListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoLoadedListener(this, item);
	}

	@Override
	Runnable emptyTrackInfo(AudioItem item) {
		return new EmptyTrackInfoRunnable(this, item);
	}

	@Override
	boolean isBadHtml(AudioItem item) {
		// True only when lastHtml holds exactly this item's uri; while lastHtml is still null the
		// result is false, and a null uri would throw a NullPointerException.
		return item.uri.equals(lastHtml);
	}

	@Override
	void updateTrackInfoView() {
		// The six values are passed in a fixed order that must match fillTrackInfoView's
		// parameters.
		fillTrackInfoView(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
	}
}
