package com.zenvatia.printicularandroid.core

/**
 * Marks a screen that runs with an empty cart: BaseActivity does not restart the app for it.
 */
interface AlwaysReadyActivity
