/*
 * Configures a playlist screen for station id "92975" and supplies the four handlers that its
 * track info lookup calls back into. Each handler receives this activity, and all but the error
 * runnable also receive the AudioItem, so each result stays tied to the item it was created for.
 * The handlers then write the activity's trackInfo fields directly.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 92975 screen; a track's info comes from its context menu through Radio92975_StreamInfoListener..$18.
 */
public class Radio92975 extends PlaylistScreen {
    public Radio92975() {
        super("92975", Radio92975_PlaylistManager.class, Radio92975_PlaylistManager::createLoadIntent,
                Radio92975_PlaylistManager::getCurrentPlaylist, Radio92975_PlaylistManager::setCurrentPlaylist,
                R.string.Radio92975_activity_title, R.layout.audio_list_row_radio92975, R.array.Radio92975_track_files,
                R.array.Radio92975_track_titles, R.array.Radio92975_track_descriptions, R.array.Radio92975_track_types);
    }

    @Override
    StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
        return new Radio92975_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Radio92975_TrackInfoCallback(this, item);
    }

    @Override
    Runnable emptyTrackInfo(AudioItem item) {
        return new Radio92975_EmptyInfoRunnable(this, item);
    }

    /**
     * Takes no item, because the failure path only removes dialog 3 and shows a toast.
     */
    @Override
    Runnable noTrackInfo() {
        return new Radio92975_ErrorToastRunnable(this);
    }
}
