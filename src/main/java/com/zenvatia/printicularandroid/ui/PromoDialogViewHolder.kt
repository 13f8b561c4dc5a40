/*
 * Builds a new promo dialog layout on every initPromoDialog call and keeps it in view, for the
 * caller to place in a dialog. The Content overload turns server content into PromoInformation,
 * falling back to the content's name as the title when none can be read. It then delegates to the
 * second overload, which fills each field and hides any that has no value.
 */
package com.zenvatia.printicularandroid.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.ContentRepository
import com.zenvatia.printicularandroid.model.PromoInformation

/**
 * The view of a promo dialog: image, title, message, coupon code and a button.
 */
class PromoDialogViewHolder {
    /**
     * Reading it before initPromoDialog throws UninitializedPropertyAccessException; each call
     * replaces it.
     */
    lateinit var view: View
        private set

    fun initPromoDialog(context: Context, promo: Content, onClickListener: View.OnClickListener) {
        initPromoDialog(
            context,
            ContentRepository.getPromoInformation(promo) ?: PromoInformation(promo.name, null, null, null),
            onClickListener
        )
    }

    fun initPromoDialog(context: Context, promoInformation: PromoInformation, onClickListener: View.OnClickListener) {
        // Inflated without a parent, so the root's layout_ attributes are ignored and the dialog
        // decides the size.
        view = LayoutInflater.from(context).inflate(R.layout.layout_promo_dialog, null)
        view.findViewById<TextView>(R.id.tv_promo_title).showText(promoInformation.title)
        view.findViewById<TextView>(R.id.tv_promo_message).showText(promoInformation.message)
        // The code is formatted into promo_coupon_code; with no code the text is null and the view
        // is hidden.
        view.findViewById<TextView>(R.id.tv_promo_coupon).showText(
            promoInformation.couponCode?.let { context.getString(R.string.promo_coupon_code, it) }
        )
        val image = view.findViewById<ImageView>(R.id.img_promo)
        // An empty or missing URL hides the image; since the layout is inflated anew on each call,
        // it never needs to be made visible again.
        if (promoInformation.imageUrl.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            Glide.with(context).load(promoInformation.imageUrl).placeholder(R.drawable.img_placeholder).into(image)
        }
        view.findViewById<Button>(R.id.btn_promo_positive).setOnClickListener(onClickListener)
    }

    private fun TextView.showText(value: String?) {
        text = value
        // Hidden on null or empty text, so a missing field leaves no gap.
        visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
