/*
 * Contract for reporting screens, events, errors, cart changes, photo-count groups and
 * notification permission. The typed logEvent takes the enums below, while the plain one takes
 * free strings, and description and value may be null.
 */
package com.zenvatia.printicularandroid.analytics

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

/**
 * What the app reports: screens, events and errors, grouped by category and subcategory.
 */
interface AnalyticsInterface {

    enum class Category { USER_INTERACTION, DEBUG }

    enum class SubCategory { TMOBILE, NAVIGATION, CART, INFO }

    /**
     * Whether notification permission was given, as logNotificationStatus reports it.
     */
    enum class PermissionStatus { GRANTED, DENIED }

    fun logScreen(screenName: String)

    fun logEvent(category: String, action: String, description: String?, value: Int?)

    fun logEvent(category: Category, subCategory: SubCategory, action: String, description: String?, value: Int?)

    fun logError(action: String, description: String?)

    fun logError(action: String, description: String?, value: Int?, errorCode: String?, errorMessage: String?)

    fun logPhotoCountGroup(group: String)

    fun logAddToCart(product: IProduct?)

    fun logRemoveFromCart(product: IProduct?)

    fun logNotificationStatus(status: PermissionStatus)
}
