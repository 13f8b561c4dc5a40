/*
 * Answers payment and policy questions about an order's client print service and fills in an
 * order's missing service links from included resources. Each order-based check returns false when
 * the order has no client print service and otherwise delegates to the overload taking the
 * service, which reads one sub-config of its payment config. The getPaymentConfigs overloads
 * gather the enabled sub-configs through those same checks. The terms and privacy lookups prefer
 * the print service's own URL and fall back to the client's.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.zenvatia.printicularandroid.model.PrinticularOrder
import moe.banana.jsonapi2.Resource

object ClientPrintServiceUtils {

    fun isStripeEnabled(order: PrinticularOrder): Boolean {
        // The && short-circuits, so the !! is reached only after the null check has passed.
        return order.clientPrintService != null && isStripeEnabled(order.clientPrintService!!)
    }

    fun isStripeEnabled(clientPrintService: IClientPrintService): Boolean {
        val paymentConfig = clientPrintService.paymentConfig
        // A missing payment config, a missing Stripe config or a null flag all give false; only an
        // explicit true enables it.
        return paymentConfig?.stripeConfig?.isEnabled ?: false
    }

    fun isPayInStoreEnabled(order: PrinticularOrder): Boolean {
        return order.clientPrintService != null && isPayInStoreEnabled(order.clientPrintService!!)
    }

    fun isPayInStoreEnabled(clientPrintService: IClientPrintService): Boolean {
        val paymentConfig = clientPrintService.paymentConfig
        return paymentConfig?.payInStoreConfig?.isEnabled ?: false
    }

    fun isNoPaymentEnabled(order: PrinticularOrder): Boolean {
        return order.clientPrintService != null && isNoPaymentEnabled(order.clientPrintService!!)
    }

    fun isNoPaymentEnabled(clientPrintService: IClientPrintService): Boolean {
        val paymentConfig = clientPrintService.paymentConfig
        return paymentConfig?.noPaymentConfig?.isEnabled ?: false
    }

    /**
     * A null order gives an empty list, not null.
     */
    fun getPaymentConfigs(order: PrinticularOrder?): List<PaymentConfiguration> {
        if (order == null) {
            return emptyList()
        }

        // Holds nullable entries because each safe-call chain below may yield null; filterNotNull
        // at the end drops them.
        val configs = ArrayList<PaymentConfiguration?>()

        // Entries are added in a fixed order: Stripe, pay-in-store, then no-payment. With Stripe
        // and no-payment enabled, the result is [stripeConfig, noPaymentConfig].
        if (isStripeEnabled(order)) {
            configs.add(order.clientPrintService!!.paymentConfig?.stripeConfig)
        }

        if (isPayInStoreEnabled(order)) {
            configs.add(order.clientPrintService!!.paymentConfig?.payInStoreConfig)
        }

        if (isNoPaymentEnabled(order)) {
            configs.add(order.clientPrintService!!.paymentConfig?.noPaymentConfig)
        }

        return configs.filterNotNull()
    }

    /**
     * Same order and null handling as the order overload, but with no null check on the argument.
     */
    fun getPaymentConfigs(clientPrintService: IClientPrintService): List<PaymentConfiguration> {
        val configs = ArrayList<PaymentConfiguration?>()

        if (isStripeEnabled(clientPrintService)) {
            configs.add(clientPrintService.paymentConfig?.stripeConfig)
        }

        if (isPayInStoreEnabled(clientPrintService)) {
            configs.add(clientPrintService.paymentConfig?.payInStoreConfig)
        }

        if (isNoPaymentEnabled(clientPrintService)) {
            configs.add(clientPrintService.paymentConfig?.noPaymentConfig)
        }

        return configs.filterNotNull()
    }

    fun getClientTermsUrl(printicularOrder: PrinticularOrder): String? {
        return printicularOrder.client.termsAndConditionsUrl
    }

    fun getClientPrivacyUrl(printicularOrder: PrinticularOrder): String? {
        return printicularOrder.client.privacyPolicyUrl
    }

    fun getTermsUrl(printicularOrder: PrinticularOrder): String? {
        printicularOrder.clientPrintService?.let {
            // An empty string counts as missing. A service URL of "" falls through to the client's
            // terms URL.
            if (it.termsAndConditionsUrl?.isNotEmpty() == true) {
                return it.termsAndConditionsUrl
            }
        }

        return getClientTermsUrl(printicularOrder)
    }

    fun getPrivacyUrl(printicularOrder: PrinticularOrder): String? {
        printicularOrder.clientPrintService?.let {
            // Same fallback rule as getTermsUrl: a null or empty service URL defers to the
            // client's privacy URL.
            if (it.privacyPolicyUrl?.isNotEmpty() == true) {
                return it.privacyPolicyUrl
            }
        }

        return getClientPrivacyUrl(printicularOrder)
    }

    /**
     * Gives the order the client print service, the client and the print service that came with
     * its print services, for each it has not got already.
     */
    @JvmStatic
    fun setAvailableClientPrintServices(included: List<Resource>, order: PrinticularOrder) {
        // Existing links are never overwritten. When several resources of a type are included, the
        // first in list order wins. When none is included, the field stays null.
        if (order.clientPrintService == null) {
            order.clientPrintService = included.filterIsInstance<IClientPrintService>().firstOrNull()
        }
        if (order.client == null) {
            order.client = included.filterIsInstance<IClient>().firstOrNull()
        }
        if (order.printService == null) {
            order.printService = included.filterIsInstance<IPrintService>().firstOrNull()
        }
    }
}
