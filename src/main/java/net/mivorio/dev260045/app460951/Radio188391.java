/*
 * Configures a playlist screen and supplies its track info lookup with four handlers: a stream
 * info listener, a track info callback, and runnables for the empty and failed cases. All but the
 * failure runnable are created per AudioItem. The handlers write the six shared track fields and
 * then call updateTrackInfoViews, which passes them to fillTrackInfoView. The package-private
 * methods let those handlers reach the base class's dialog and lookup steps.
 */
package net.mivorio.dev260045.app460951;

/**
 * The Radio 188391 screen; a track's info comes from its context menu through Radio188391_StreamInfoListener..$18.
 */
public class Radio188391 extends PlaylistScreen {
    /**
     * Its helpers' names for the track info fields and steps.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;

    public Radio188391() {
        super("188391", Radio188391_PlaylistManager.class, Radio188391_PlaylistManager::createLoadIntent,
                Radio188391_PlaylistManager::getLoadedPlaylist, Radio188391_PlaylistManager::setLoadedPlaylist,
                R.string.Radio188391_activity_title, R.layout.audio_list_row_radio188391, R.array.Radio188391_track_files,
                R.array.Radio188391_track_titles, R.array.Radio188391_track_descriptions, R.array.Radio188391_track_types);
    }

    @Override
    StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
        return new Radio188391_StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Radio188391_TrackInfoCallback(this, item);
    }

    @Override
    Runnable emptyTrackInfo(AudioItem item) {
        return new Radio188391_EmptyInfoRunnable(this, item);
    }

    @Override
    Runnable noTrackInfo() {
        return new Radio188391_ErrorToastRunnable(this);
    }

    /**
     * Forwards to showTrackInfo so the stream info listener can reach it.
     */
    void showTrackInfoDialog(AudioItem item, ShoutcastInfo info) {
        showTrackInfo(item, info);
    }

    void stopRefreshAnimation() {
        endTrackInfoLookup();
    }

    void clearTrackInfoState() {
        removeTrackInfoDialog();
    }

    /**
     * Reads the six fields when it is called, so callers must assign all of them before calling
     * it.
     */
    void updateTrackInfoViews() {
        fillTrackInfoView(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }
}
