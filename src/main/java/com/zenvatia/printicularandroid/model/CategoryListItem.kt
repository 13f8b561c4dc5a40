package com.zenvatia.printicularandroid.model

/**
 * The product categories the app offers, each with the print API category ids it covers.
 */
enum class CategoryListItem(val categoryIds: List<Int>) {
    PHOTO_PRINTS(listOf(1)),
    CANVAS(listOf(2)),
    POSTERS(listOf(3))
}
