/*
 * Keeps the current order's payment choices as process-wide mutable fields that any screen may
 * read or write; nothing here resets them between orders.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.model

import com.google.android.gms.wallet.PaymentsClient
import com.stripe.android.model.CardParams

/**
 * The payment choices of the current order. They live as long as the process, so a recreated
 * payment screen shows what was chosen before.
 */
object PaymentInfoState {

    enum class PaymentType { STRIPE, SIMPLY_BLU, GOOGLE_PAY }

    /**
     * STRIPE until a screen picks another type.
     */
    var paymentType: PaymentType = PaymentType.STRIPE

    /** The print service takes cards through SimplyBlu rather than Stripe. */
    var useSimplyBlu: Boolean = false

    /** Google Pay is ready on this device. */
    var useGooglePay: Boolean = false

    var rememberCard: Boolean = false

    /** A card that passed validation, or null. */
    var card: CardParams? = null

    /** The Stripe customer id of the saved card. */
    var customerId: String? = null

    /**
     * Kept across screen recreation along with the choices.
     */
    var paymentClient: PaymentsClient? = null
}
