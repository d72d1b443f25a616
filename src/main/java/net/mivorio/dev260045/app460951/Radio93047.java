/*
 * Playlist screen with id 93047 that hands Radio93047_PlaylistManager hooks and its resource ids
 * to PlaylistScreen and supplies one helper for each lookup outcome: stream result, track info,
 * empty info and failure.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 93047 screen; a track's info comes from its context menu through Radio93047_StreamInfoListener..$18.
 */
public class Radio93047 extends PlaylistScreen {
    public Radio93047() {
        super("93047", Radio93047_PlaylistManager.class, Radio93047_PlaylistManager::createLoadIntent,
                Radio93047_PlaylistManager::getCurrentPlaylist, Radio93047_PlaylistManager::setCurrentPlaylist,
                R.string.Radio93047_activity_title, R.layout.audio_list_row_radio93047, R.array.Radio93047_track_files,
                R.array.Radio93047_track_titles, R.array.Radio93047_track_descriptions, R.array.Radio93047_track_types);
    }

    @Override
    StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
        return new Radio93047_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Radio93047_TrackInfoCallback(this, item);
    }

    @Override
    Runnable emptyTrackInfo(AudioItem item) {
        return new Radio93047_EmptyInfoRunnable(this, item);
    }

    @Override
    Runnable noTrackInfo() {
        // A new runnable is built on each call; it closes dialog 3 and shows a long toast without
        // changing any track field.
        return new Radio93047_ErrorToastRunnable(this);
    }
}
