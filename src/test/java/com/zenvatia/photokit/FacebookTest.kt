/*
 * Sets up the Facebook SDK by hand inside a Robolectric activity and checks that each
 * FacebookSource stream ends in an error. The three cases are: login with no login activity
 * declared, album loading whose Graph request cannot reach its host, and photo loading with no
 * album. The current access token is cleared after each test, so a login set here does not carry
 * over.
 */
package com.zenvatia.photokit

import android.app.Activity
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.zenvatia.photokit.source.FacebookSource
import io.reactivex.observers.BaseTestConsumer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        AccessToken.setCurrentAccessToken(null)
    }

    private fun <T : BaseTestConsumer<*, *>> await(observer: T): T {
        // Polls up to 100 times, idling the main looper and sleeping 20 ms each time, about 2
        // seconds in all. The observer is returned whether or not it terminated, so the assertions
        // report a hang.
        for (i in 1..100) if (!observer.isTerminated) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return observer
    }

    @Test
    fun failuresEndTheStreamsWithAnError() {
        // An SDK set up with no app events, whose Graph host never resolves (.invalid).
        FacebookSdk.setApplicationId("1")
        FacebookSdk.setClientToken("client-token")
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        // A direct executor runs the SDK's background work on the calling thread.
        FacebookSdk.setExecutor(Executor { it.run() })
        FacebookSdk.setFacebookDomain("facebook.invalid")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(activity.applicationContext)
        val source = FacebookSource()

        // No FacebookActivity to log in with.
        await(source.login(activity).test()).assertError { it.message!!.contains("FacebookActivity") }

        // A hand-made token with the user_photos permission is enough for the source to count as
        // logged in.
        AccessToken.setCurrentAccessToken(AccessToken("token", "1", "user", listOf("user_photos"), null, null, null, null, null, null))
        assertTrue(source.isLoggedIn(activity))
        // The Graph request's error is handed on as the stream's error (a plain Throwable).
        await(source.loadAlbums(activity).test()).assertNoValues().assertError { it.javaClass == Throwable::class.java }

        // A null album fails at once with its own message, before any request is made.
        await(source.loadPhotos(activity, null).test()).assertErrorMessage("The album is null")
    }
}
