package com.mivorio.dev137436.app236905;

/**
 * The states of Radio54661_PlaylistManager, stored by name in its preferences.
 */
public enum ManagerState {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
