/*
 * Saves, reads and clears saved-card data in SharedPreferences for the payment-info screen, and
 * holds the subscribed view from subscribe until unsubscribe. Stripe customer ids are keyed per
 * print service, while the last four digits use one shared key. Deleting a card also clears the
 * in-memory customer id in PaymentInfoState.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import android.content.SharedPreferences

import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState

class PaymentInfoPresenter : PlaceOrderNewContract.PaymentInfoPresenter {

    var view: PlaceOrderNewContract.PaymentInfoView? = null

    override fun subscribe(view: PlaceOrderNewContract.PaymentInfoView) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun deleteSavedCard(sharedPreferences: SharedPreferences, printServiceId: Int) {
        // Putting null removes the key, so a later getStripeCustomerId for this service returns
        // null.
        sharedPreferences.edit().putString("StripeCustomerId:$printServiceId", null).apply()
        // This key has no service id, so deleting one service's card clears the stored digits for
        // every service.
        sharedPreferences.edit().putString("Last4Digits", null).apply()
        PaymentInfoState.customerId = null
    }

    override fun saveLast4Digits(sharedPreferences: SharedPreferences, lastFourDigits: String) {
        sharedPreferences.edit().putString("Last4Digits", lastFourDigits).apply()
    }

    override fun getLast4Digits(sharedPreferences: SharedPreferences): String? {
        return sharedPreferences.getString("Last4Digits", null)
    }

    /**
     * The key must match the format written in deleteSavedCard, for example "StripeCustomerId:7"
     * for service 7.
     */
    override fun getStripeCustomerId(sharedPreferences: SharedPreferences, printServiceId: Int): String? {
        return sharedPreferences.getString("StripeCustomerId:$printServiceId", null)
    }

}
