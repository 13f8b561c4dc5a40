package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

/**
 * How a photo not yet placed by hand fills its region.
 */
enum class DisplayType {
    /** Scaled to cover the whole region, the overflow cut evenly. */
    CENTER_CROP
}
