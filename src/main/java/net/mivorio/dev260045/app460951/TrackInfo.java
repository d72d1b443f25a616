/*
 * Holds the artist, album and year read once from a MediaMetadataRetriever whose data source the
 * caller has already set; the fields never change afterwards.
 */
package net.mivorio.dev260045.app460951;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or remote track; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
