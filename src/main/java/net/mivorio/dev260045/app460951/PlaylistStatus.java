/*
 * Lists the states a playlist manager can be in, grouped into loading, expanding and saving, each
 * with in-progress, finished and failure values, plus UNKNOWN.
 */
package net.mivorio.dev260045.app460951;

/**
 * A playlist manager's progress, stored by name in its shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
