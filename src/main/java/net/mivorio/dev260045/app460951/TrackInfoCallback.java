/*
 * Single-method callback through which the track-info tasks deliver their result.
 */
package net.mivorio.dev260045.app460951;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask on the main thread; null when they
 * could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
