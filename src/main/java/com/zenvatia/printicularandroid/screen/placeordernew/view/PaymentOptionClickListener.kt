/*
 * Builds a new popup menu on each click, anchored to the fragment's payment option button rather
 * than the clicked view, and passes the picked item to the fragment.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.view.View
import android.widget.PopupMenu
import com.zenvatia.printicularandroid.R

/**
 * Opens the payment type menu under the payment option button; the item picked selects Google
 * Pay or the credit card form.
 */
class PaymentOptionClickListener(private val fragment: PaymentInfoFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val popupMenu = PopupMenu(fragment.requireContext(), fragment.paymentOptionButton)
        popupMenu.menuInflater.inflate(R.menu.menu_payment_option, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.payment_option_google_pay -> fragment.selectPaymentGooglePay()
                R.id.payment_option_credit_card -> fragment.selectPaymentCreditCard()
            }
            // Every item counts as handled, even an id that neither branch matches.
            true
        }
        popupMenu.show()
    }
}
