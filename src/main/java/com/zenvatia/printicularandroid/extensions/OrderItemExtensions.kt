package com.zenvatia.printicularandroid.extensions

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.util.ProductUtils
import kotlin.comparisons.compareValues

/**
 * This extension function is responsible for grouping products based on category, filtering the grouped categories,
 * sorting the filtered categories by descending sort order, and returning them.
 *
 * This function will only return categories whose products are not all in the order and that are available based on filters.
 */
fun OrderItem.getAvailableProductCategories(
  products: List<IProduct>,
  categoryIds: List<Int>,
  enableArtPrints: Boolean,
  enableCreativeSelector: Boolean,
  selectedProductCategory: CategoryListItem?
): List<ICategory> {
  val groupingMap = hashMapOf<ICategory, ArrayList<IProduct>>()
  val unorderedList = arrayListOf<ICategory>()

  val filteredProducts = when {
    // Precondition: when isDesignerPrint is true, photo must be a DesignerPrintsPhoto, or the cast
    // throws.
    isDesignerPrint -> ProductUtils.getDesignerPrintProducts(products, photo as DesignerPrintsPhoto, enableArtPrints)
    // Product order items get no products, so the result is always empty for them.
    isProductOrderItem -> emptyList()
    else -> ProductUtils.getNonArtPrintProducts(products)
  }

  // If the passed list is an ArrayList, the caller's list is changed in place: photo print ids are
  // added and the selected category's ids removed. Any other list (a read-only one would throw) is
  // left as is.
  if (enableCreativeSelector && selectedProductCategory != null && selectedProductCategory != CategoryListItem.PHOTO_PRINTS) {
    (categoryIds as? ArrayList<Int>)?.addAll(CategoryListItem.PHOTO_PRINTS.categoryIds)
    (categoryIds as? ArrayList<Int>)?.removeAll(selectedProductCategory.categoryIds)
  }

  val ids: List<Int> = categoryIds

  // Products without a category are skipped; grouping relies on ICategory equality and hashing.
  filteredProducts.forEach { item ->
    item.category?.let { category ->
      val list = if (groupingMap.containsKey(category)) {
        groupingMap[category]!!
      } else {
        arrayListOf<IProduct>()
      }
      list.add(item)
      groupingMap[category] = list
    }
  }

  val addedProducts = arrayListOf<IProduct>()
  // Only lines with a quantity above zero count, and each product is recorded once.
  lineItems.forEach { item ->
    item.product?.let { product ->
      if (!addedProducts.contains(product) && item.quantity > 0) {
        addedProducts.add(product)
      }
    }
  }

  groupingMap.forEach { entry ->
    val needed = ids.contains(entry.key.id?.toInt())
    // A category is kept when at least one of its products is not yet ordered and its id is
    // wanted. For example, with products A and B and only A ordered, it stays. A null id never
    // matches.
    if (!addedProducts.containsAll(entry.value) && needed) {
      unorderedList.add(entry.key)
    }
  }

  // Sorting is by descending sortOrder with null read as 0, for example 5, null, 2 gives 5, 2,
  // null. Ties keep the hash map's unspecified order.
  return unorderedList.sortedWith(Comparator { o1, o2 ->
    compareValues(o2.sortOrder ?: 0, o1.sortOrder ?: 0)
  })

}

/**
 * This extension function is responsible for grouping products based on category, filtering the grouped categories,
 * sorting the filtered categories by descending sort order, and returning them.
 *
 * This function will only return categories whose products are not all in the order and that are available based on filters.
 */
fun V2OrderItem.getAvailableProductCategories(
  products: List<IProduct>,
  categoryIds: List<Int>,
  enableArtPrints: Boolean,
  enableCreativeSelector: Boolean,
  selectedProductCategory: CategoryListItem?
): List<ICategory> {
  val groupingMap = hashMapOf<ICategory, ArrayList<IProduct>>()
  val unorderedList = arrayListOf<ICategory>()

  // Any other V2OrderItem yields an empty list.
  if (this is PhotoFirstOrderItem) {
    val photo: Photo? = getPhoto(null)
    val filteredProducts = when {
      // Same precondition as above: a designer print's photo must be a DesignerPrintsPhoto.
      isDesignerPrint -> ProductUtils.getDesignerPrintProducts(products, photo as DesignerPrintsPhoto, enableArtPrints)
      else -> ProductUtils.getNonArtPrintProducts(products)
    }

    if (enableCreativeSelector && selectedProductCategory != null && selectedProductCategory != CategoryListItem.PHOTO_PRINTS) {
      (categoryIds as? ArrayList<Int>)?.addAll(CategoryListItem.PHOTO_PRINTS.categoryIds)
      (categoryIds as? ArrayList<Int>)?.removeAll(selectedProductCategory.categoryIds)
    }

    val ids: List<Int> = categoryIds

    filteredProducts.forEach { item ->
      item.category?.let { category ->
        val list = if (groupingMap.containsKey(category)) {
          groupingMap[category]!!
        } else {
          arrayListOf<IProduct>()
        }
        list.add(item)
        groupingMap[category] = list
      }
    }

    val addedProducts = arrayListOf<IProduct>()
    lineItems.forEach { item ->
      item.product?.let { product ->
        if (!addedProducts.contains(product) && item.quantity > 0) {
          addedProducts.add(product)
        }
      }
    }

    groupingMap.forEach { entry ->
      val needed = ids.contains(entry.key.id?.toInt())
      if (!addedProducts.containsAll(entry.value) && needed) {
        unorderedList.add(entry.key)
      }
    }

    return unorderedList.sortedWith(Comparator { o1, o2 ->
      compareValues(o2.sortOrder ?: 0, o1.sortOrder ?: 0)
    })
  }

  return emptyList()
}
