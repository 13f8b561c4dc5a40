/*
 * Fetches promo content by id through the SDK and hands it to whichever screen is subscribed, or
 * parks it on the shared order when none is. subscribe and unsubscribe follow the screen's
 * lifecycle, so the view field says whether anyone is listening when the callback arrives. Content
 * whose coupon is already saved in the given preferences is dropped.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink.presenter

import android.content.SharedPreferences

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.DynamicLinkContract
import com.zenvatia.printicularandroid.util.PromoUtils

import timber.log.Timber

class DynamicLinkPresenter(
        val printicularOrder: PrinticularOrder,
        val tracker: AnalyticsTracker,
        val printicularSDK: PrinticularSDK
) : DynamicLinkContract.Presenter {

    /**
     * Null between unsubscribe and the next subscribe; a result arriving then sets the flag
     * instead of showing a dialog.
     */
    private var view: DynamicLinkContract.View? = null

    override fun subscribe(view: DynamicLinkContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override fun getContent(id: String,
                            isOnFirstScreen: Boolean,
                            sharedPreferences: SharedPreferences) {

        printicularSDK.getContent(
                id,
                object : PrinticularCallback<Content> {

                    override fun onSuccess(promo: Content) {
                        // Set before the coupon check, so a promo skipped for a saved coupon is
                        // still treated as loaded and not fetched again.
                        printicularOrder.hasLoadedPromo = true
                        if (!PromoUtils().checkSharedPreferencesIfCouponIsPresent(sharedPreferences, promo)) {
                            BaseActivityKotlin.sPrinticularOrder.content = promo
                            if (view != null) {
                                view!!.showPromoDialog(promo, isOnFirstScreen)
                            }

                            // With no view, onResume of the next resumed screen reads this flag
                            // and the stored content and shows the dialog.
                            if (view == null) {
                                printicularOrder.shouldShowPromoDialog = true
                            }
                        }
                    }

                    override fun onFailure(printicularSdkError: PrinticularSdkError) {
                        Timber.e("No Dynamic Links", printicularSdkError)
                        // Cleared so a later checkAppsFlyerPromo fetches again while a promo id is
                        // still set.
                        printicularOrder.hasLoadedPromo = false
                        tracker.logError("failed_to_get_dynamic_link_content", null, null,
                                printicularSdkError.code, printicularSdkError.message)
                    }
                }
        )
    }
}
