/*
 * Gives implementers a main-thread coroutine context and a delayed call that is skipped when its
 * job was cancelled during the wait.
 */
package com.zenvatia.printicularandroid.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine scope on the main thread for screens and presenters.
 */
interface BaseCoroutine : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Runs destinationFunction after waitMs, unless job has been cancelled by then.
     */
    suspend fun debounceCoroutine(job: Job?, waitMs: Long, destinationFunction: () -> Unit) {
        delay(waitMs)
        // A null job never blocks the call; cancelling the caller's own coroutine instead ends
        // delay with an exception.
        if (job?.isCancelled != true) {
            destinationFunction()
        }
    }
}
