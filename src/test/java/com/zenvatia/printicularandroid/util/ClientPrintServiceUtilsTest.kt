/*
 * Plain JUnit tests of ClientPrintServiceUtils, using a V2Client and V2ClientPrintService built
 * from JSON:API strings through Fixtures.read. Payment configs are returned only when enabled,
 * always in the order Stripe, pay in store, no payment. Terms and privacy links come from the
 * print service when it sets them and otherwise from the order's client. The tests change the
 * shared order in place, and JUnit builds a new instance for each test.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.V2Client
import com.galvaren.printicularsdk.model.jsonapi.V2ClientPrintService
import com.zenvatia.printicularandroid.Fixtures.read
import com.zenvatia.printicularandroid.model.PrinticularOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ClientPrintServiceUtilsTest
{
    // Wraps the given attribute JSON in a ClientPrintService resource with id 1.
    private fun service(attributes: String) =
        read(V2ClientPrintService::class.java, """{"type":"ClientPrintService","id":"1","attributes":{$attributes}}""")

    private val order = PrinticularOrder().apply {
        client = read(V2Client::class.java,
            """{"type":"Client","id":"1","attributes":{"termsAndConditionsUrl":"https://c/terms","privacyPolicyUrl":"https://c/privacy"}}""")
    }

    @Test
    fun paymentConfigsComeInStripePayInStoreNoPaymentOrder()
    {
        // A null order, and an order with no print service, both give an empty list.
        assertEquals(emptyList<Any>(), ClientPrintServiceUtils.getPaymentConfigs(null))
        assertEquals(emptyList<Any>(), ClientPrintServiceUtils.getPaymentConfigs(order))

        val all = service(""""paymentConfig":{"noPayment":{"enabled":true},"payInStore":{"enabled":true},"stripe":{"enabled":true}}""")
        order.clientPrintService = all
        val config = all.paymentConfig
        // The JSON lists noPayment first, yet the result starts with Stripe, so the order comes
        // from the code and not from the input.
        assertEquals(listOf(config.stripeConfig, config.payInStoreConfig, config.noPaymentConfig), ClientPrintServiceUtils.getPaymentConfigs(order))

        val some = service(""""paymentConfig":{"noPayment":{"enabled":true},"payInStore":{"enabled":false}}""")
        // getPaymentConfigs also accepts a service directly, and a disabled or missing config is
        // left out of the list.
        assertEquals(listOf(some.paymentConfig.noPaymentConfig), ClientPrintServiceUtils.getPaymentConfigs(some))
        assertFalse(ClientPrintServiceUtils.isStripeEnabled(service("")))
    }

    @Test
    fun serviceUrlsFallBackToTheClients()
    {
        assertEquals("https://c/terms", ClientPrintServiceUtils.getTermsUrl(order))
        assertEquals("https://c/privacy", ClientPrintServiceUtils.getPrivacyUrl(order))

        // An empty terms link and a null privacy link both fall back to the client's links.
        order.clientPrintService = service(""""termsAndConditionsUrl":"","privacyPolicyUrl":null""")
        assertEquals("https://c/terms", ClientPrintServiceUtils.getTermsUrl(order))
        assertEquals("https://c/privacy", ClientPrintServiceUtils.getPrivacyUrl(order))

        order.clientPrintService = service(""""termsAndConditionsUrl":"https://s/terms","privacyPolicyUrl":"https://s/privacy"""")
        assertEquals("https://s/terms", ClientPrintServiceUtils.getTermsUrl(order))
        assertEquals("https://s/privacy", ClientPrintServiceUtils.getPrivacyUrl(order))
    }
}
