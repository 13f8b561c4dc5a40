/*
 * Loads templates through the SDK and keeps them between calls. getDesignTemplates replaces the
 * cached list with a first page and records the request and the next-page link. page then appends
 * further pages only while the request still matches that record. Tags and chosen filters are held
 * beside the list, and getTemplatePages fetches card pages without touching it.
 */
package com.zenvatia.printicularandroid.core

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.printicularandroid.model.PrinticularOrder
import moe.banana.jsonapi2.ArrayDocument

/**
 * The templates (designs) of the order's print service, loaded a page at a time, the tags they
 * can be filtered by and the filters chosen. Results arrive on the main thread.
 */
class TemplateRepository(private val order: PrinticularOrder, private val sdk: PrinticularSDK) {
    /**
     * onSuccess of getDesignTemplates receives this same list, so it grows as page appends to it.
     */
    private val templates = mutableListOf<ProductTemplate>()
    private val tags = mutableListOf<ProductTemplateGroupTag>()
    /**
     * Only stored and returned here; getDesignTemplates takes its filters as an argument.
     */
    private var selectedFilters: List<ProductTemplateGroupTag>? = null
    /**
     * Key of the last first page that loaded; null until one succeeds.
     */
    private var loadedQuery: List<Any?>? = null
    /**
     * Null when there is no further page or a page request is running.
     */
    private var nextUrl: String? = null

    /** The templates loaded so far, in the server's order. */
    fun getTemplates(): List<ProductTemplate> = templates

    /** The tags loaded by getProductTemplateTags. */
    fun getTags(): List<ProductTemplateGroupTag> = tags

    fun getSelectedFilters(): List<ProductTemplateGroupTag>? = selectedFilters

    fun setSelectedFilters(filters: List<ProductTemplateGroupTag>?) {
        selectedFilters = filters
    }

    /**
     * The first page of templates of the category (its names when given, else its id) and template
     * type, tagged with one of the filters. The templates already loaded for the same request are
     * given again unless forceUpdate.
     */
    fun getDesignTemplates(
        categoryId: Int,
        templateType: String?,
        categoryNames: List<String>?,
        isFolded: Boolean,
        filters: List<ProductTemplateGroupTag>?,
        forceUpdate: Boolean,
        onSuccess: (List<ProductTemplate>) -> Unit,
        onError: (Throwable?) -> Unit,
        onComplete: () -> Unit
    ) {
        // Lists compare element by element, so null filters and an empty filter list are different
        // keys, although both send no tags.
        val query = listOf(categoryId, templateType, categoryNames, isFolded, filters?.map { it.name })
        if (!forceUpdate && query == loadedQuery) {
            onSuccess(templates)
            onComplete()
            return
        }
        // Names go as one comma list, e.g. ["Cards", "Card"] as "Cards,Card"; without names, an id
        // of 8 goes as "8".
        sdk.getTemplates(null, categoryNames?.joinToString(",") ?: categoryId.toString(), templateType, null,
            filters?.takeIf { it.isNotEmpty() }?.joinToString(",") { it.name }, null,
            order.printService?.id, PAGE_SIZE, 0,
            callback({ page ->
                templates.clear()
                templates.addAll(page)
                // The key is recorded only on success, so after a failed load the next call
                // fetches again.
                loadedQuery = query
                nextUrl = next(page)
                onSuccess(templates)
                onComplete()
            }, onError))
    }

    /**
     * The next page of the templates getDesignTemplates loaded; onLastPage once there is none.
     */
    fun page(
        categoryId: Int,
        templateType: String?,
        categoryNames: List<String>?,
        isFolded: Boolean,
        onSuccess: (List<ProductTemplate>) -> Unit,
        onError: (Throwable?) -> Unit,
        onLastPage: () -> Unit
    ) {
        val url = nextUrl
        // take(4) leaves out the filter names, so category, type and fold must match the loaded
        // first page; otherwise nothing is appended.
        if (url == null || loadedQuery?.take(4) != listOf(categoryId, templateType, categoryNames, isFolded)) {
            onLastPage()
            return
        }
        // Cleared before the request so that a second call while it runs reports the last page
        // rather than loading the same page twice.
        nextUrl = null
        sdk.getTemplates(url, callback({ page ->
            templates.addAll(page)
            nextUrl = next(page)
            // Only the new page is passed, unlike getDesignTemplates.
            onSuccess(page)
            if (nextUrl == null) onLastPage()
        }, onError))
    }

    /**
     * The tags of the templates of the order's template type.
     */
    fun getProductTemplateTags(
        categoryId: Int,
        isFolded: Boolean,
        onSuccess: (List<ProductTemplateGroupTag>) -> Unit,
        onError: (Throwable?) -> Unit
    ) {
        // The template type comes from the order's product group; results replace earlier tags and
        // onSuccess gets the held list.
        sdk.getTemplateTags(null, order.productGroup?.templateType, null, callback({ result ->
            tags.clear()
            tags.addAll(result)
            onSuccess(tags)
        }, onError))
    }

    /**
     * The inside and back pages of cards (their templates) that the print service prints.
     */
    fun getTemplatePages(
        printServiceId: String,
        onSuccess: (List<ProductTemplate>) -> Unit,
        onError: (Throwable?) -> Unit,
        onComplete: () -> Unit
    ) {
        sdk.getTemplates(null, null, PAGE_TEMPLATE_TYPES, null, null, null, printServiceId, 0, 0,
            callback({ pages ->
                onSuccess(pages)
                onComplete()
            }, onError))
    }

    /**
     * A missing links map, a missing next entry or a non-text value gives null, which ends paging.
     */
    private fun next(document: ArrayDocument<ProductTemplate>): String? = document.links?.get("next") as? String

    /**
     * Turns the lambdas into an SDK callback, passing the SDK error on as the Throwable.
     */
    private fun <T> callback(onSuccess: (T) -> Unit, onError: (Throwable?) -> Unit) = object : PrinticularCallback<T> {
        override fun onSuccess(result: T) = onSuccess(result)

        override fun onFailure(printicularSdkError: PrinticularSdkError) = onError(printicularSdkError)
    }

    companion object {
        const val PAGE_SIZE = 4
        const val PAGE_TEMPLATE_TYPES = "card-inside-left,card-inside-right,card-back"
    }
}
