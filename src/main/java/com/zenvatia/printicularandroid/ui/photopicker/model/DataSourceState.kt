package com.zenvatia.printicularandroid.ui.photopicker.model

/**
 * What the picker shows for a photo source.
 */
enum class DataSourceState {
    /** Not logged in (or no access to the device's photos): the log-in view. */
    LOGGED_OUT,
    /** Albums or photos failed to load: the retry view. */
    FAILED_TO_LOAD,
    /** Logged in: albums and photos load as needed, then the grid. */
    LOGGED_IN,
    /** A request is running. */
    LOADING,
    /** The user is choosing an album. */
    SHOWING_ALBUMS
}
