package com.dorlelia.gustavilimabz;

/**
 * The state of a section's playlist, as the playlist managers record it for other components.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress, done and error value. Loading and
     * expanding also have a cancelled one.
     */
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
