/*
 * Clears the validated card on each change to a watched field, does nothing before or after it,
 * and leaves validating the card again to the card widget.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.text.Editable
import android.text.TextWatcher
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState

/**
 * Watches the card number, expiry date and CVC fields: an edit drops the validated card, so the
 * order never holds a card other than the one shown. The widget's completion callbacks, which run
 * after every onTextChanged, validate the card again.
 */
class CardTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every keystroke, deletion and paste, even one that leaves the text unchanged.
        PaymentInfoState.card = null
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
