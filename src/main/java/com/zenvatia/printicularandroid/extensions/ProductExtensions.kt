/*
 * Answers product questions from the product's metadata. Missing metadata, a missing wrap or a
 * missing filter counts as none, and a default filter name with no FilterType constant makes
 * valueOf throw. JvmName makes these static ProductExtensions methods for Java.
 */
@file:JvmName("ProductExtensions")

package com.zenvatia.printicularandroid.extensions

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

/**
 * A photo book is a product whose metadata describes its book (cover size).
 */
fun IProduct.isPhotoBookProduct(): Boolean = productMetaData?.photoBookMetaData != null

/**
 * Java calls this as isPhotoBook(product) instead of through an extension receiver.
 */
@JvmName("isPhotoBook")
fun isPhotoBookProduct(product: IProduct): Boolean = product.isPhotoBookProduct()

/**
 * A canvas is printed with a wrap: the picture goes round the edges of the frame.
 */
fun IProduct.isCanvas(): Boolean = (productMetaData?.wrap ?: 0) > 0

/**
 * The filter the product's photos get until the user picks one, or null for none.
 */
fun getDefaultFilter(product: IProduct): FilterType? =
    product.productMetaData?.defaultImageFilter?.let { FilterType.valueOf(it.name) }
