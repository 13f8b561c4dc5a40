/*
 * Tests GooglePhotosSource against a MockWebServer that plays the Photo Picker API, reached
 * through the GOOGLE_PHOTO_PICKER_PROPERTY system property. The dispatcher answers session
 * creation, session status and paged media listings keyed by session id. setUp also clears the
 * picker session and saves a signed-in account holding the picker scope. await writes a valid
 * cached token before each observable, pumps the main looper and returns the last emitted value.
 * This lets one test walk through token expiry, session creation, the picker album and the merging
 * of photos across sessions.
 */
package com.zenvatia.photokit

import android.app.Activity
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.api.Scope
import com.zenvatia.photokit.models.GooglePhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.network.ApiBaseUrls
import com.zenvatia.photokit.source.GooglePhotosSource
import io.reactivex.Observable
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GooglePhotosTest {
    private val server = MockWebServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("com.zenvatia.photokit:shared.preferences", 0)
    private val expiryKey = "com.zenvatia.photokit:shared.preferences:google_expiration_timestamp"
    private val source = GooglePhotosSource()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // The session id is the first "s" plus digit in the path. A POST carries none, so
                // the new session is named after the request count at that moment, which makes the
                // first session s1.
                val session = Regex("s[0-9]").find(path)?.value ?: "s${server.requestCount}"
                // Session s1 lists two pages: a and b with page token p2, then c, a GIF and a
                // video. Every other session lists b and d, so b is picked a second time.
                val body = when {
                    request.method == "POST" -> """{"id":"$session","pickerUri":"https://picker.test/$session","mediaItemsSet":false}"""
                    path.startsWith("/v1/sessions/") -> """{"id":"$session","mediaItemsSet":true}"""
                    "sessionId=s1" in path && "pageToken=p2" in path ->
                        """{"mediaItems":[${item("c")},${item("gif", "image/gif")},${item("clip", "video/mp4")}]}"""
                    "sessionId=s1" in path -> """{"mediaItems":[${item("a")},${item("b")}],"nextPageToken":"p2"}"""
                    else -> """{"mediaItems":[${item("b")},${item("d")}]}"""
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        System.setProperty(ApiBaseUrls.GOOGLE_PHOTO_PICKER_PROPERTY, server.url("/").toString())
        // Clears the picker session held on the class, so each test starts without one.
        GooglePhotosSource.resetPickerSession()
        // A signed-in Google account, as Google Sign-In keeps it on the device (zab reads the
        // account from the JSON form its Storage keeps).
        val scope = Scope("https://www.googleapis.com/auth/photospicker.mediaitems.readonly")
        // expirationTime is in seconds, an hour ahead, and grantedScopes includes the picker
        // scope.
        val account = GoogleSignInAccount.zab(JSONObject().put("email", "user@example.com")
            .put("obfuscatedIdentifier", "user").put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
            .put("grantedScopes", JSONArray(listOf(scope.scopeUri, "email"))).toString())!!
        // Saving the account with options that request the picker scope puts it where Google
        // Sign-In keeps the default account.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(scope).build())
    }

    @After
    fun tearDown() {
        System.clearProperty(ApiBaseUrls.GOOGLE_PHOTO_PICKER_PROPERTY)
        server.shutdown()
    }

    /**
     * Every filename ends in .jpg, so the GIF and the video can only be told apart by mimeType.
     */
    private fun item(id: String, mimeType: String = "image/jpeg") =
        """{"id":"$id","createTime":"2024-01-01T00:00:00Z","mediaFile":{"baseUrl":"https://lh3.test/$id",""" +
                """"mimeType":"$mimeType","filename":"$id.jpg","mediaFileMetadata":{"width":"4000","height":"3000"}}}"""

    /** A cached token that is still valid (the encrypted store is missing here, so it is given each time). */
    private fun validToken() {
        prefs.edit().putString("com.zenvatia.photokit:shared.preferences:google", "tok")
            .putLong(expiryKey, System.currentTimeMillis() + 60_000).commit()
    }

    private fun <T> await(observable: Observable<T>): T {
        // Runs before each observable, so every call sees an unexpired token.
        validToken()
        val observer = observable.test()
        for (i in 1..100) if (!observer.isTerminated) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Fails on any error. Only the last emission is returned, so earlier partial lists from
        // loadPhotos are ignored.
        observer.assertNoErrors()
        return observer.values().last()
    }

    /**
     * Appends "*" to the ids of photos marked new, so one list checks both order and the isNew
     * flag.
     */
    private fun ids(photos: List<Photo>) = photos.map { it.id + if ((it as GooglePhoto).isNew) "*" else "" }

    @Test
    fun tokenExpiresAndPickerSessionsMergeIntoThePickerAlbum() {
        // With no expiry stored the token counts as expired, and so does a past timestamp. One a
        // minute ahead does not.
        assertTrue(source.isTokenExpired(activity))
        prefs.edit().putLong(expiryKey, System.currentTimeMillis() - 1).commit()
        assertTrue(source.isTokenExpired(activity))
        prefs.edit().putLong(expiryKey, System.currentTimeMillis() + 60_000).commit()
        assertFalse(source.isTokenExpired(activity))

        // The first element of createSession's result is the picker URI for session s1.
        assertEquals("https://picker.test/s1", await(source.createSession(activity))[0])
        assertTrue(await(source.getPickerStatus(activity, "s1")))
        val album = await(source.loadAlbums(activity)).single() as PhotoAlbum
        // The source exposes a single album, with the fixed picker id.
        assertEquals("google.photopicker", album.id)

        // Both pages, without the unsupported GIF and the video, all new; the cached token is sent.
        assertEquals(listOf("google_a*", "google_b*", "google_c*"), ids(await(source.loadPhotos(activity, album))))
        // takeRequest returns the earliest recorded request, and it carries the cached token as a
        // Bearer header.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        // The same session again: no request, nothing new.
        val requests = server.requestCount
        assertEquals(listOf("google_a", "google_b", "google_c"), ids(await(source.loadPhotos(activity, album))))
        assertEquals(requests, server.requestCount)

        // A new session: its photos come after the old ones, a photo picked again keeps its file.
        album.internalPhotos[1].localFileUriString = "file:///b.jpg"
        await(source.createSession(activity))
        val merged = await(source.loadPhotos(activity, album))
        // a and c keep their place without the new mark. b, picked again, moves into the new
        // session's block with d, and both are marked new.
        assertEquals(listOf("google_a", "google_c", "google_b*", "google_d*"), ids(merged))
        assertEquals("file:///b.jpg", merged[2].localFileUriString)
        assertTrue(source.isLoadingMediaListCompleted)
    }
}
