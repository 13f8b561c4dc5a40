/*
 * Base screen that turns a known promo id into a promo dialog. The presenter is built in onCreate,
 * subscribed on every resume and unsubscribed on pause. A result that lands while the screen is
 * paused is kept on sPrinticularOrder and shown on the next onResume. showPromoDialog may instead
 * send the user to the first screen and leave the flag set, so that screen's onResume shows it.
 * isOnFirstScreen picks the first screen from the category screen variant and the current country.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink.view

import android.content.Context
import android.os.Bundle
import android.widget.Button

import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.ContentRepository
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.screen.choosecategory.view.ChooseCategoryActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.dynamicLink.DynamicLinkContract
import com.zenvatia.printicularandroid.screen.dynamicLink.presenter.DynamicLinkPresenter
import com.zenvatia.printicularandroid.settings.AppSettings
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder
import com.zenvatia.printicularandroid.util.configuration.LocalConfigurationSettings

import timber.log.Timber

@Suppress("DEPRECATION")
abstract class DynamicLinkActivityKotlin : BaseActivityKotlin(), DynamicLinkContract.View {

    /**
     * Assigned in onCreate before the first subscribe; any use before onCreate throws.
     */
    private lateinit var presenter: DynamicLinkContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialPresenter()
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // Needed because onPause cleared the presenter's view.
        presenter.subscribe(this)
        // A promo that arrived while no screen listened shows now.
        val content = sPrinticularOrder.content
        if (sPrinticularOrder.shouldShowPromoDialog && content != null) {
            showPromoDialog(content, isOnFirstScreen())
        }
        // When checkForPromo is true, a deep link that arrives later runs the promo check again.
        // The direct call below covers a promo id that is already set.
        if ((this.application as PrinticularApplication).checkForPromo()) {
            (this.application as PrinticularApplication).subscribeForDeepLink {
                checkAppsFlyerPromo()
            }
        }
        checkAppsFlyerPromo()
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    /**
     * Dropping the view means any content result still pending is stored on the order instead of
     * shown here.
     */
    fun onFailure(e: Exception) {
        presenter.unsubscribe()
        Timber.e("No Dynamic Links", e)
        tracker.logError("failed_to_get_dynamic_link", null, null, null, e.message)
    }

    fun checkAppsFlyerPromo() {
        Timber.d("DynamicLinkActivityKotlin", "checkAppsFlyerPromo")
        // hasLoadedPromo is set before the request and reset only on failure, so repeated resumes
        // don't request the same promo again.
        if (sPrinticularOrder.promoId != null && !sPrinticularOrder.hasLoadedPromo) {
            handlePromotion(sPrinticularOrder.promoId!!)
        }
    }

    private fun handlePromotion(promotionId: String) {
        sPrinticularOrder.hasLoadedPromo = true
        // The presenter reads this file to skip promos whose coupon is already saved.
        val sharedPreferences = getSharedPreferences("PromoCouponKey", Context.MODE_PRIVATE)
        presenter.getContent(promotionId, isOnFirstScreen(), sharedPreferences)
    }

    /**
     * With variant NONE, AddPhotosActivity counts as first. With a variant other than NONE and the
     * category screen enabled for the country, either category activity counts as first instead.
     * Any other screen gives false.
     */
    private fun isOnFirstScreen(): Boolean {
        val categoryScreenVariant = LocalConfigurationSettings.getCategoryScreenVariant(this)
        val countryCode = getCurrentCountry()
        // Add photos is the first screen only while the category screen is off
        val isAddPhotosActive = this is AddPhotosActivity
                && (categoryScreenVariant == CategoryScreenVariant.NONE
                || !AppSettings.isCategoryScreenEnabled(countryCode))
        val isChooseCategoryOneActive = (this is ChooseCategoryActivity || this is ChooseCategory2Activity)
                && (categoryScreenVariant != CategoryScreenVariant.NONE
                && AppSettings.isCategoryScreenEnabled(countryCode))
        return isAddPhotosActive || isChooseCategoryOneActive
    }

    private fun initialPresenter() {
        // Passes the static order, so the flags the presenter sets are the ones onResume and
        // checkAppsFlyerPromo read.
        presenter = DynamicLinkPresenter(
                BaseActivityKotlin.sPrinticularOrder,
                this@DynamicLinkActivityKotlin.tracker,
                this@DynamicLinkActivityKotlin.sdk
        )
    }

    override fun showPromoDialog(content: Content, isOnFirstScreen: Boolean) {
        // A dialog already on screen is dismissed and the flag cleared; a flag left set with no
        // dialog is cleared too, so the promo can still show.
        if (isShowingDialog) {
            if (dialog != null) {
                dialog!!.dismiss()
                isShowingDialog = false
            } else {
                isShowingDialog = false
            }
        }

        if (!isShowingDialog) {
            // The flag stays true and the content stays stored, so the first screen shows the
            // dialog from its own onResume.
            if (content.contentData.isRedirectToFirstScreen && !isOnFirstScreen) {
                sPrinticularOrder.shouldShowPromoDialog = true
                revertToFirstScreen()
                return
            }
            // Cleared before the condition checks, so a promo that fails them is not retried on
            // every resume.
            sPrinticularOrder.shouldShowPromoDialog = false
            val repository = ContentRepository()
            val screen = "Landing"
            // A null result or unmet conditions ends here silently, with no dialog and no event
            // logged.
            val promoInfo = repository.getPromoInformation(screen, sPrinticularOrder, this)
            if (promoInfo == null || !promoInfo.doesMeetAllConditions(sPrinticularOrder)) {
                return
            }
            val dialogViewHolder = PromoDialogViewHolder()
            // The click logs the tapped button's text, joined to the screen name as
            // "Landing_<text>", and then closes the dialog.
            dialogViewHolder.initPromoDialog(this, promoInfo) { view ->
                tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.TMOBILE,
                        "tap_tmobile_dialog_positive_button",
                        "${screen}_${(view as Button).text}", null)
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
            // Built with a transparent background so only the custom promo view shows, and the
            // user can cancel it.
            dialog = MaterialDialog.Builder(this)
                    .customView(dialogViewHolder.view, false)
                    .backgroundColorRes(R.color.colorTransparent)
                    .cancelable(true)
                    .build()
            // On a finishing activity the dialog is built but never shown, and isShowingDialog
            // stays false.
            if (!isFinishing) {
                tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.TMOBILE,
                        "view_tmobile_dialog", screen, null)
                isShowingDialog = true
                if (dialog != null) {
                    dialog!!.show()
                }
            }
        }
    }
}
