/*
 * Names the stages of loading, expanding and saving a playlist, with separate error and cancelled
 * values for each.
 */
package com.mivorio.dev809073.app926648;

/**
 * What a playlist manager last did. The names are stored in preferences and sent as the STATUS
 * extra, so they must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
