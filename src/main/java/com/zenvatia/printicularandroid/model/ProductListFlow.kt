/*
 * Each constant carries the exact string the server uses, in flow.
 */
package com.zenvatia.printicularandroid.model

/**
 * The flows a product list's metadata names, as the print server writes them.
 */
enum class ProductListFlow(val flow: String) {
    PHOTO_BOOKS("photobooks"),
    CALENDAR("calendar")
}
