/*
 * Pairs a payment info view with its presenter. The presenter is subscribed to a view and
 * unsubscribed when done, and its card methods read and write the saved card through the
 * SharedPreferences they are given, per print service where a printServiceId is taken.
 */
package com.zenvatia.printicularandroid.screen.placeordernew

import android.content.SharedPreferences

/**
 * The payment info screen: the view shows the payment type, the card form or a saved card, and
 * Google Pay when it is ready; the presenter keeps the saved card in the user's preferences.
 */
interface PlaceOrderNewContract {

    interface PaymentInfoView {
        /**
         * Given true when the order should be refreshed after a payment change; it can be set
         * directly or through setOrderChangingEventListener.
         */
        var orderChangingEventOccurredListener: ((orderShouldBeRefreshed: Boolean) -> Unit)?

        fun setOrderChangingEventListener(listener: ((orderShouldBeRefreshed: Boolean) -> Unit))
        fun toggleRememberCard()
        fun onDeleteSavedCard()
        fun showCardFormAndRestoreSavedDetails()
        fun showCreditCardEntryForm()
        fun showPreFilledCreditCardForm(lastFourDigits: String)
        fun hideCardForm()
        fun showGooglePayInformation()
        fun hideGooglePayInformation()
        fun initPayWithGoogle()
        fun isReadyToPay()
        fun updateViews(showErrors: Boolean)
    }

    interface PaymentInfoPresenter {
        fun subscribe(view: PaymentInfoView)
        fun unsubscribe()
        fun deleteSavedCard(sharedPreferences: SharedPreferences, printServiceId: Int)
        fun saveLast4Digits(sharedPreferences: SharedPreferences, lastFourDigits: String)
        fun getLast4Digits(sharedPreferences: SharedPreferences): String?
        fun getStripeCustomerId(sharedPreferences: SharedPreferences, printServiceId: Int): String?
    }
}
