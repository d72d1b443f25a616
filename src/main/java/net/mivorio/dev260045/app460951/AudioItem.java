/*
 * Describes one playlist track by its URI, type and display texts; the type decides how the player
 * opens it and whether it may be downloaded.
 */
package net.mivorio.dev260045.app460951;

/**
 * One track of a playlist. A bundled asset's uri is a file name in the playlist's asset folder; a
 * remote file's or a live stream's uri is its url.
 */
class AudioItem implements java.io.Serializable {
	/**
	 * The kinds named in a screen's track types array: "asset", "remote" and "stream".
	 */
	enum TrackType {
		ASSET, REMOTE, STREAM;

		static TrackType of(String name) {
			// Trimmed and upper-cased in Locale.US, so that e.g. " remote" maps to REMOTE under
			// any device locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	/** The track's tags, for the share text; null when unknown. */
	String artist;
	String album;
	String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only a remote file can be downloaded; an asset is bundled and a live stream has no end.
	 */
	boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	boolean matches(AudioItem other) {
		// Two items match on type and URI alone; titles and tags are not compared.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.matches(b));
	}
}
