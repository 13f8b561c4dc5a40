package com.zenvatia.printicularandroid.screen.choosecategory2.model

import com.zenvatia.printicularandroid.model.CategoryListItem

/**
 * One cell of the category grid: a product list of the print server and the category it matches.
 * Without a title or image the cell shows the category's own name and picture.
 */
data class ListItem(
    val categoryServerId: String,
    val title: String? = null,
    val description: String? = null,
    val imageUri: String? = null,
    val categoryListItem: CategoryListItem
)
