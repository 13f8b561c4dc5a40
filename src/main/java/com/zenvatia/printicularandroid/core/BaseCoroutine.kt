package com.zenvatia.printicularandroid.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine scope on the main thread for screens and presenters.
 */
interface BaseCoroutine : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
}
