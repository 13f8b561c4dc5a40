/*
 * Before each test, starts a local PrintServer, points the SDK at it through the BASE_URL_PROPERTY
 * system property, and only then obtains the shared PrinticularSDK. After each test it stops the
 * server and clears the property. Every call goes through result or await, which pump the
 * Robolectric main looper until the callback fires. Each test can then check the models the SDK
 * parsed from the server's responses, including included resources and error codes.
 */
package com.galvaren.printicularsdk

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2ClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.promo.Promo
import com.zenvatia.printicularandroid.printserver.PrintServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each SDK call the screens make, against the stand-in print server on this machine. */
@RunWith(RobolectricTestRunner::class)
class PrinticularSDKTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = PrintServer()
    private lateinit var sdk: PrinticularSDK

    @Before
    fun start()
    {
        // The string start returns becomes the base URL property, and it is set before shared() is
        // called.
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
        sdk = PrinticularSDK.shared(context)
    }

    @After
    fun stop()
    {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    /** Runs a call and returns what reaches its callback on the main thread. */
    private fun <T> result(call: (PrinticularCallback<T>) -> Unit): Any?
    {
        // Robolectric runs main-looper work only when the looper is idled. The loop therefore
        // idles it and sleeps 5 ms until the callback sets done or 10 seconds pass. On a timeout,
        // result stays null.
        var result: Any? = null
        var done = false
        call(object : PrinticularCallback<T> {
            override fun onSuccess(value: T) { result = value; done = true }
            override fun onFailure(printicularSdkError: PrinticularSdkError) { result = printicularSdkError; done = true }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> await(call: (PrinticularCallback<T>) -> Unit): T = result(call).also {
        // Turns an SDK error into an AssertionError carrying its code and message, so a failed
        // call fails the test. A timeout's null is cast to T unchecked.
        if (it is PrinticularSdkError) throw AssertionError("${it.code} ${it.msg}", it)
    } as T

    @Test
    fun clientPrintServicesVersionAndContent()
    {
        // The client carries its upload bucket, default region, template text colours in server
        // order, and a regional print service whose Stripe payment is enabled.
        val client = await { sdk.getClientByCountry("US", it) }
        assertEquals("demo-uploads", client.uploadBucket)
        assertEquals("US", client.defaultClientRegion.countryCode)
        assertEquals(listOf("#000000", "#FFFFFF", "#C62828", "#1565C0"), client.templateTextColors.map { it.hex })
        val regionService = client.clientRegions[0].clientRegionPrintServices[0]
        assertTrue(regionService.clientPrintService.paymentConfig.stripeConfig.isEnabled)

        // The literal "null" the base screen sends goes as the capabilities header.
        val printServices = await { sdk.getPrintServices("null", it) }
        assertEquals(listOf("Demo Home Delivery"), printServices.map { it.name })
        // The print service's products come back as ids "101" through "108", in order.
        assertEquals((101..108).map { "$it" }, printServices[0].products.map { it.id })
        assertEquals(0.39, printServices[0].products[0].prices[0].price, 0.0)
        // The print service reached through the response's included resources is a single
        // V2ClientPrintService.
        assertEquals(1, printServices.included.filterIsInstance<V2ClientPrintService>().size)

        assertEquals(listOf("0.9.0", "1.0.0"), await { sdk.getVersionBlacklist(it) }.blackList)

        val content = await { sdk.getContent("1", it) }
        assertEquals("SPRING20", content.contentData.couponCode)
        assertEquals(listOf("US"), content.contentTerritories.map { it.countryCode })
        assertEquals(listOf("Demo Home Delivery"), content.printServices.map { it.name })
        assertTrue(await { sdk.getPromoDialog("1", it) }.isRedirectToFirstScreen)

        // Uses result rather than await, so the failure is returned for inspection. An unknown
        // promo id yields code "404".
        val missing = result<Promo> { sdk.getPromoDialog("99", it) } as PrinticularSdkError
        assertEquals("404", missing.code)
    }

    @Test
    fun productListsTemplatesTagsTokenAndFonts()
    {
        val shop = await { sdk.getProductLists("US", it) }.single().productList
        // Sorting by sortOrder descending puts the tab with the highest sortOrder first. The
        // default tab is found separately through metaData.isDefault.
        val tabs = shop.childProductListLists.sortedByDescending { it.sortOrder }
        assertEquals("Cards", tabs.first { it.metaData?.isDefault == true }.childProductList.displayName)
        val prints = tabs.first().childProductList
        assertEquals("4x6 Print", prints.productListRows[0].productListRowProducts[0].product.shortDescription)

        // The first page holds only Balloons. Its "next" link, passed to the overload that takes a
        // URL, yields the following page with Confetti.
        val first = await { sdk.getTemplates("card", null, null, null, "birthday", null, null, 1, 0, it) }
        assertEquals(listOf("Balloons"), first.map { it.name })
        val next = await { sdk.getTemplates(first.links["next"] as String, it) }
        assertEquals(listOf("Confetti"), next.map { it.name })
        // A template page ratio is long over short, here 1.4.
        assertEquals(1.4, next[0].variants[0].pages[0].ratio, 0.0)

        // Tags come back in the server's order, not sorted by name.
        val tags = await { sdk.getTemplateTags(null, "card", null, it) }
        assertEquals(listOf("birthday", "thank-you", "holiday"), tags.map { it.name })

        // The token is registered under this SDK's deviceId.
        val token = await { sdk.registerPushNotificationToken("token-1", it) }
        assertEquals(sdk.deviceId, token.deviceId)
        // The server keeps one token per device: a new token replaces it.
        assertEquals(token.id, await { sdk.registerPushNotificationToken("token-2", it) }.id)

        // Fonts come from the client's template text fonts and are downloaded into files/fonts.
        // Afterwards each font reports available with a non-empty file, and DejaVuSans.ttf exists
        // as a regular file.
        val fonts: List<IFont> = await { sdk.getClientByCountry("US", it) }.templateTextFonts
        val directory = File(context.filesDir, "fonts")
        await { sdk.downloadFonts(directory, fonts, it) }
        assertTrue(fonts.all { it.isAvailable && it.file.length() > 0 })
        assertNotNull(File(directory, "DejaVuSans.ttf").takeIf { it.isFile })
    }
}
