/*
 * Looks up a free-form category name among the category items.
 */
package com.zenvatia.printicularandroid.extensions

import com.zenvatia.printicularandroid.model.CategoryListItem

/**
 * The category this category name stands for, or null. Names are compared by their letters and
 * digits alone, without regard to case, so "Wall Art", "wall-art" and "wallart" are one name.
 */
fun String.findEquivalentCategoryListItem(): CategoryListItem? {
    // For example "Photo-Prints!" becomes "photoprints" and matches PHOTO_PRINTS; items are tried
    // in declaration order and the first match wins.
    val name = normalized()
    return CategoryListItem.values().firstOrNull { item ->
        item.categoryNames.any { it.normalized() == name }
    }
}

private fun String.normalized(): String = filter { it.isLetterOrDigit() }.lowercase()
