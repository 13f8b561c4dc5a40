/*
 * Pairs a view that shows content in a promo dialog with a presenter that fetches content by id
 * between subscribe and unsubscribe.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink

import android.content.SharedPreferences
import com.galvaren.printicularsdk.model.jsonapi.content.Content

interface DynamicLinkContract {

    interface View {
        fun showPromoDialog(content: Content, isOnFirstScreen: Boolean)
    }

    interface Presenter {
        fun subscribe(view: View)

        fun unsubscribe()

        fun getContent(id: String, isOnFirstScreen: Boolean, sharedPreferences: SharedPreferences)
    }
}
