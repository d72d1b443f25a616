/*
 * Playback modes for tracks; STREAM is the only one.
 */
package net.mivorio.dev260045.app460951;

/**
 * How the screens play their tracks.
 */
enum PlayerType {
	STREAM
}
