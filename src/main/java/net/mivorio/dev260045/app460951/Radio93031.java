/*
 * Playlist screen with id 93031 that wires Radio93031_PlaylistManager and its resources into
 * PlaylistScreen and returns the four Radio93031 helpers that handle stream results, track info,
 * empty info and failure.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 93031 screen; a track's info comes from its context menu through Radio93031_StreamInfoListener..$18.
 */
public class Radio93031 extends PlaylistScreen {
    /**
     * Set by its helpers when the track info shows.
     */
    boolean trackInfoShowing;

    public Radio93031() {
        super("93031", Radio93031_PlaylistManager.class, Radio93031_PlaylistManager::createLoadIntent,
                Radio93031_PlaylistManager::getCurrentPlaylist, Radio93031_PlaylistManager::setCurrentPlaylist,
                R.string.Radio93031_activity_title, R.layout.audio_list_row_radio93031, R.array.Radio93031_track_files,
                R.array.Radio93031_track_titles, R.array.Radio93031_track_descriptions, R.array.Radio93031_track_types);
    }

    @Override
    StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
        return new Radio93031_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Radio93031_TrackInfoCallback(this, item);
    }

    @Override
    Runnable emptyTrackInfo(AudioItem item) {
        return new Radio93031_EmptyInfoRunnable(this, item);
    }

    @Override
    Runnable noTrackInfo() {
        // Each call builds a new runnable that closes dialog 3 and shows a long toast.
        return new Radio93031_ErrorToastRunnable(this);
    }
}
