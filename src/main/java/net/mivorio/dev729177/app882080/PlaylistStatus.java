/*
 * Lists the stages a PlaylistManager job can be in: loading, expanding and saving, each with its
 * success, error and cancellation outcomes.
 */
package net.mivorio.dev729177.app882080;

/**
 * Progress of a PlaylistManager job. The names are stored in SharedPreferences and read back with
 * valueOf, so they must not change.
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
