/*
 * Configures a playlist screen for station id "120822" by handing the base class its playlist
 * manager class, the load, get and set method references, and its title, row layout and track
 * array resources.
 */
package net.mivorio.dev260045.app460951;

import android.view.ContextMenu;

/**
 * The Radio 120822 screen. Its tracks have no context menu.
 */
public class Radio120822 extends PlaylistScreen {
    public Radio120822() {
        super("120822", Radio120822_PlaylistManager.class, Radio120822_PlaylistManager::createLoadIntent,
                Radio120822_PlaylistManager::getCurrentPlaylist, Radio120822_PlaylistManager::setCurrentPlaylist,
                R.string.Radio120822_activity_title, R.layout.audio_list_row_radio120822, R.array.Radio120822_track_files,
                R.array.Radio120822_track_titles, R.array.Radio120822_track_descriptions, R.array.Radio120822_track_types);
    }

    /**
     * Left empty, so no menu items are added for any track and position is ignored.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
    }
}
