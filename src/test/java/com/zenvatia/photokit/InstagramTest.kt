/*
 * Tests InstagramLoginDialog and InstagramSource against one MockWebServer that serves both the
 * Instagram API and Graph base URLs, set through system properties. The dispatcher answers the
 * short-token exchange, the long-token exchange, two media pages holding a carousel and a video,
 * and the carousel's children. oauthFails turns media requests into an OAuthException response.
 * redirectTo hands a URL to the dialog's WebViewClient as though the web view had navigated there,
 * and returns whether the dialog took over the load.
 */
package com.zenvatia.photokit

import android.app.Activity
import android.webkit.WebView
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.network.ApiBaseUrls
import com.zenvatia.photokit.source.InstagramSource
import com.zenvatia.photokit.util.InstagramLoginDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstagramTest {
    private val server = MockWebServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val redirect = "https://localhost/instagram/auth"
    private var oauthFails = false

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val body = when {
                    // Code exchange: the short token, later traded for the long one below.
                    path.startsWith("/oauth/access_token") -> """{"access_token":"short","user_id":1}"""
                    path.startsWith("/access_token") -> """{"access_token":"long","expires_in":5183944}"""
                    // Checked after the token paths, so token exchanges still succeed while every
                    // media request fails with 400.
                    oauthFails -> return MockResponse().setResponseCode(400)
                        .setBody("""{"error":{"type":"OAuthException","message":"OAuthAccessTokenException"}}""")
                    // Must come before the plain /me/media case, which would also match this path.
                    path.startsWith("/me/media?after=2") -> """{"data":[${media("img2", "IMAGE")}]}"""
                    // The first page's paging.next is an absolute URL on this server, pointing at
                    // the second page.
                    path.startsWith("/me/media") -> """{"data":[${media("img1", "IMAGE")},${media("car1", "CAROUSEL_ALBUM")},""" +
                            """${media("vid1", "VIDEO")}],"paging":{"next":"${server.url("/me/media?after=2")}"}}"""
                    path.startsWith("/car1/children") -> """{"data":[${media("c1", "IMAGE")},${media("c2", "IMAGE")}]}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        System.setProperty(ApiBaseUrls.INSTAGRAM_API_PROPERTY, server.url("/").toString())
        System.setProperty(ApiBaseUrls.INSTAGRAM_GRAPH_PROPERTY, server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(ApiBaseUrls.INSTAGRAM_API_PROPERTY)
        System.clearProperty(ApiBaseUrls.INSTAGRAM_GRAPH_PROPERTY)
        server.shutdown()
    }

    private fun media(id: String, type: String) =
        """{"id":"$id","media_type":"$type","media_url":"https://cdn.test/$id.jpg","timestamp":"2024-01-01T00:00:00+0000"}"""

    private fun redirectTo(dialog: InstagramLoginDialog, url: String): Boolean {
        // Robolectric's shadow exposes the WebViewClient the dialog installed on its web view.
        val webView = dialog.findViewById<WebView>(com.zenvatia.photokit.R.id.webview)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    @Test
    fun dialogExchangesTheRedirectsCodeOrTokenAndReportsErrors() {
        // A concurrent list, since the test polls it while the callbacks add to it.
        val results = CopyOnWriteArrayList<String>()
        val dialog = InstagramLoginDialog(activity, "${redirect}/authorize", "7", "secret", redirect,
            object : InstagramLoginDialog.OnSourceCodeRetrievalListener {
                override fun onSuccess(token: String) { results.add("token $token") }
                override fun onError(errorMessage: String) { results.add("error $errorMessage") }
            })
        dialog.show()

        // A URL that is not the redirect is left to the web view to load (false).
        assertFalse(redirectTo(dialog, "https://www.instagram.com/accounts/login"))
        // Instagram ends the code with "#_", which is dropped; a token is exchanged like a code.
        assertTrue(redirectTo(dialog, "$redirect?code=AbC#_"))
        assertTrue(redirectTo(dialog, "$redirect?token=XyZ&state=1"))
        // The error_reason value, not the error value, is what onError reports.
        assertTrue(redirectTo(dialog, "$redirect?error=access_denied&error_reason=user_denied"))
        // Waits up to 5 seconds for all three results.
        for (i in 1..50) if (results.size < 3) Thread.sleep(100)

        // Sorted because the two exchanges can finish in either order. Both end with the long
        // token.
        assertEquals(listOf("error user_denied", "token long", "token long"), results.sorted())
        // Four requests in all: each redirect makes a code exchange ending in its code=…, then a
        // long-token exchange sending access_token=short.
        val requests = (1..4).map { server.takeRequest().let { r -> r.path + " " + r.body.readUtf8() } }
        assertEquals(1, requests.count { it.endsWith("code=AbC") })
        assertEquals(1, requests.count { it.endsWith("code=XyZ") })
        assertEquals(2, requests.count { "access_token=short" in it })
    }

    @Test
    fun loginStoresTheTokenAndPhotosPageThroughCarousels() {
        val source = InstagramSource()
        val login = source.login(activity).test()
        // login shows the dialog, which the shadow hands back to drive the redirect.
        val dialog = ShadowDialog.getLatestDialog() as InstagramLoginDialog
        redirectTo(dialog, "$redirect?code=AbC#_")
        login.await(5, TimeUnit.SECONDS)
        login.assertComplete()
        assertTrue(source.isLoggedIn(activity))

        val album = PhotoAlbum("all", "All")
        // Each emission is reduced to its photo ids, so the last one shows the final order.
        val pages = source.loadPhotos(activity, album).map { it.map { photo -> photo.id } }.test()
        pages.await(5, TimeUnit.SECONDS)
        // Videos are skipped, the carousel is replaced by its children, after the last page.
        assertEquals(listOf("img1", "img2", "c1", "c2"), pages.values().last())
        // The album thumbnail is taken from the first photo.
        assertEquals("https://cdn.test/img1.jpg", album.thumbnailUri.toString())
        // At least the two token exchanges, both media pages and the carousel's children.
        assertTrue(server.requestCount >= 5)

        // A rejected token logs the source out.
        oauthFails = true
        // Waits for the failing load to end before checking the login state.
        source.loadPhotos(activity, album).test().await(5, TimeUnit.SECONDS)
        assertFalse(source.isLoggedIn(activity))
    }
}
