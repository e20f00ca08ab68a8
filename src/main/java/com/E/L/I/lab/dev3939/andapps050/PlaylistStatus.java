/*
 * Fixed set of request states, one group each for loading, expanding and saving, ending in
 * success, error or cancellation.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * State of a playlist manager's last request. The managers store and send the constant's name,
 * and read it back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
