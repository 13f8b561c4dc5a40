/*
 * Defines the shared string names under which the app's stored settings and user data are saved
 * and read, covering the cart, contact and address details, the last used store, order markers and
 * screen choices. The object holds no state, and each member is a compile-time constant that
 * Kotlin inlines wherever it is used.
 */
package com.zenvatia.printicularandroid.util

/**
 * Because the values are inlined, changing a string here changes the name at every use site at
 * once, and data already saved under the old text is no longer reached through that constant.
 */
object SharedPreferenceKeys {
    const val CART_KEY: String = "Cart"
    const val EMAIL_KEY: String = "EmailAddress"
    const val NAME_KEY: String = "UserName"
    const val LAST_NAME_KEY: String = "LastName"
    const val PHONE_KEY: String = "PhoneNumber"
    const val LAST_4_DIGITS: String = "Last4Digits"
    const val GENERAL_KEY: String = "General"
    const val PROMO_COUPON_KEY: String = "PromoCouponKey"
    /**
     * These three use camel-case constant names, unlike the rest; only the string value matters
     * when it is used as a name.
     */
    const val LastUsedStoreId: String = "StoreId"
    const val LastUsedStoreLatitude: String = "Latitude"
    const val LastUsedStoreLongitude: String = "Longitude"
    const val LAST_SAVE: String = "LastSaveTimestamp"
    const val STRIPE_CUSTOMER_ID: String = "StripeCustomerId"
    const val ORDER: String = "Order"
    const val TIME_STAMP: String = "TimeStamp"
    /**
     * This value is a dotted, package-style string rather than a single word like its neighbours.
     */
    const val USER_DETAILS_KEY = "com.galvaren.photomailjoy.userdetails"

    const val USER_COUNTRY_KEY = "Country"
    const val CITY = "City"
    const val HAS_SELECTED_COUNTRY = "HasSelectedCountry"
    const val STATE = "State"
    const val POST_CODE = "PostCode"
    const val ADDRESS_LINE_ONE = "AddressLineOne"
    const val ADDRESS_LINE_TWO = "AddressLineTwo"
    const val LAST_PLACED_ORDER_TIMESTAMP: String = "LastPlacedOrderTimeStamp"
    const val LAST_PLACED_ORDER_ID = "LastPlacedOrderId"
    const val SELECTED_COUNTRY_KEY = "SelectedCountry"
    const val SELECTED_CATEGORY_FLOW = "SelectedCategoryFlow"
    const val SELECTED_CATEGORY_ID = "SelectedCategoryId"
    const val SELECTED_AD_CATEGORY_ID = "SelectedAdCategoryId"
    const val SOUTH_AFRICAN_PRIVACY_DIALOG = "SouthAfricanPrivacyDialog"
    const val CATEGORY_SCREEN_VARIANT = "CategoryScreenVariant"
    const val FIRST_APP_OPEN_VERSION = "FirstAppOpenVersion"
    const val PRINT_SERVICE_SETTINGS = "PrintServiceSettings"
    const val IS_DELIVERY_ORDER = "IsDeliveryOrder"
    const val IS_PICKUP_ORDER = "IsPickupOrder"
    const val SELECTED_PRODUCT = "SelectedProduct"
    const val FIRST_TIME_OPEN = "FirstTimeOpen"
    const val PHOTO_GRID_LAYOUT_VERSION = "PhotoGridLayoutVersion"

    /**
     * This text holds spaces and a version number, so it must be matched character for character
     * wherever it is compared.
     */
    const val BELOW_VERSION_20 = "Below 20.0.0"
}
