/*
 * Lists the categories the app shows, with the data screens need for each, and looks up a category
 * by its own id; the name lists are what String.findEquivalentCategoryListItem compares against.
 */
package com.zenvatia.printicularandroid.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * The product categories the app offers, each with the print API category ids it covers (those of
 * the stand-in print server), its name and picture, and the category names the print server
 * gives its product lists.
 */
enum class CategoryListItem(
    val id: Int,
    val categoryIds: List<Int>,
    @StringRes val nameResId: Int,
    @DrawableRes val imageResId: Int,
    val categoryNames: List<String>,
    val productListFlow: String? = null
) {
    /**
     * id numbers the items 1 to 6 and is what getCategoryListItem matches; categoryIds may repeat
     * across items, as 3 does for three of them.
     */
    PHOTO_PRINTS(1, listOf(1), R.string.product_category_photo_prints, R.drawable.img_category_photo_prints, listOf("Photo Prints", "Photo Print", "Prints")),
    CANVAS(2, listOf(3), R.string.product_category_canvas, R.drawable.img_category_canvas, listOf("Canvas", "Canvases")),
    POSTERS(3, listOf(3), R.string.product_category_poster, R.drawable.img_category_posters, listOf("Posters", "Poster")),
    CARDS(4, listOf(8), R.string.product_category_card, R.drawable.img_category_cards, listOf("Cards", "Card")),
    WALL_DECOR(5, listOf(3), R.string.product_category_wall_decor, R.drawable.img_category_wall_decor, listOf("Wall Decor", "Wall Art")),
    /**
     * Only photo books carry a product list flow; the others keep the null default.
     */
    PHOTO_BOOKS(6, listOf(4), R.string.product_category_photo_books, R.drawable.img_category_photo_books, listOf("Photo Books", "Photo Book"), ProductListFlow.PHOTO_BOOKS.flow);

    /**
     * The lookup compares text, so "2" gives CANVAS, while null or "7" gives null.
     */
    companion object {
        /**
         * The category whose id is the product's subcategory id, or null.
         */
        fun getCategoryListItem(subcategoryId: String?): CategoryListItem? =
            entries.firstOrNull { it.id.toString() == subcategoryId }
    }
}
