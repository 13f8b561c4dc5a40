/*
 * Runs a local print server for each test as a JUnit rule and points the SDK at it through a
 * system property. Because before sets that property and after clears it, no SDK call should come
 * before the rule runs. An optional edit rewrites the bundled catalogue, and the server then loads
 * the edited copy. waitFor and idleFor drive the Robolectric main looper and also sleep in real
 * time, so network and file work off the main thread can finish.
 */
package com.zenvatia.printicularandroid

import android.os.Looper
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.printserver.PrintServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The stand-in print server for one test, the SDK pointed at it; edit changes a copy of its data
 * file first.
 */
class StandInServer(private val edit: ((String) -> String)? = null) : ExternalResource() {
    private lateinit var server: PrintServer

    override fun before() {
        // Null unless an edit is given. The edited catalogue goes to a temp file that is deleted
        // when the JVM exits, and the server is given that path.
        val dataFile = edit?.let { change ->
            val text = PrintServer::class.java.getResourceAsStream("/catalogue.json")!!.readBytes().decodeToString()
            File.createTempFile("catalogue", ".json").apply { deleteOnExit(); writeText(change(text)) }.path
        }
        server = PrintServer(dataFile)
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
    }

    override fun after() {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }
}

/** Runs the main thread, letting network and file work go on, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails after 10 s of wall-clock time. Each round advances the main looper by 20 ms.
        check(System.currentTimeMillis() < end) { "not reached in 10 s" }
        idleFor(20)
    }
}

/** Runs the main thread for a while, for what must not happen. */
fun idleFor(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // The real sleep gives work off the main thread the same wall time that the looper's clock
    // just advanced.
    Thread.sleep(millis)
}
