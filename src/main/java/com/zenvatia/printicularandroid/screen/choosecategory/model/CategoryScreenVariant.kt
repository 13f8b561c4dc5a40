/*
 * Plain constants without fields; compare them by identity or name.
 */
package com.zenvatia.printicularandroid.screen.choosecategory.model

/**
 * Which screen comes first: none (adding photos), the category list or the category grid.
 */
enum class CategoryScreenVariant {
    NONE,
    CATEGORY_LIST,
    CATEGORY_GRID
}
