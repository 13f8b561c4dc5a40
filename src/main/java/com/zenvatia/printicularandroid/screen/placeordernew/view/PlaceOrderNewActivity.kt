/*
 * Sets up Stripe with the app's publishable key, inflates the layout and adds the payment info
 * fragment to its container on first creation only.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.os.Bundle
import com.stripe.android.PaymentConfiguration
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin

/**
 * The place-order screen the editor's "Place order" opens: it hosts the payment info. It runs on
 * the product-first item, with an empty cart.
 */
class PlaceOrderNewActivity : BaseActivityKotlin(), AlwaysReadyActivity {

    /**
     * The name this screen is given in analytics.
     */
    override fun getAnalyticsName() = "PlaceOrderScreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The card widget reads Stripe's configuration once attached, so it is set up first.
        PaymentConfiguration.init(this, getString(R.string.stripe_publishable_key))
        setContentView(R.layout.activity_place_order_new)
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // commit runs the transaction asynchronously, so the fragment is not yet attached when
            // onCreate returns.
            supportFragmentManager.beginTransaction().add(R.id.payment_info_container, PaymentInfoFragment()).commit()
        }
    }
}
