package com.mivorio.dev603083.app834863;

/**
 * The state of Podcast33400_PlaylistManager's last job, persisted by name.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
