/*
 * Names the states a playlist manager reports for its load, expand and save operations: one
 * running value each, then a success, an error and (for load and expand) a cancelled outcome. The
 * names are stored and broadcast as strings.
 */
package com.elrerex.cleanbanditsongs;

/**
 * Where a playlist manager stands with its last LOAD, EXPAND or SAVE. The managers store the name
 * in their preferences and send it with their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    // LOAD: running, then FRESH (loaded), STALE (older than the max age), NOT_FOUND (no file),
    // ERROR_LOADING or CANCELLED_LOADING
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    // EXPAND
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    // SAVE
    SAVING,
    /**
     * SAVE has no cancelled outcome, matching the loader, which runs a save to its end.
     */
    SAVED,
    ERROR_SAVING
}
