/*
 * Finds the card payment layout's views once, either inflating its LinearLayout root itself or
 * wrapping a root that is already inflated; callers then read the fields directly.
 */
package com.zenvatia.printicularandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.stripe.android.view.CardInputWidget;
import com.zenvatia.printicularandroid.R;

/**
 * View binding for fragment_credit_card_info.xml, written by hand as the build generates none.
 */
public final class FragmentCreditCardInfoBinding {
    private final LinearLayout rootView;
    public final TextView tvPaymentOptionHeader;
    public final Button btnPaymentOptionContent;
    public final CardInputWidget cardInputWidget;
    public final ImageView ivSavedCardIcon;
    public final TextView tvMaskedCardNumber;
    public final ImageView ivRemoveCard;
    public final TextView tvRememberCard;
    public final SwitchCompat switchRememberCard;

    private FragmentCreditCardInfoBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.tvPaymentOptionHeader = rootView.findViewById(R.id.tv_payment_option_header);
        this.btnPaymentOptionContent = rootView.findViewById(R.id.btn_payment_option_content);
        // The card entry widget comes from a library but is found by id like the rest.
        this.cardInputWidget = rootView.findViewById(R.id.card_input_widget);
        this.ivSavedCardIcon = rootView.findViewById(R.id.iv_saved_card_icon);
        this.tvMaskedCardNumber = rootView.findViewById(R.id.tv_masked_card_number);
        this.ivRemoveCard = rootView.findViewById(R.id.iv_remove_card);
        this.tvRememberCard = rootView.findViewById(R.id.tv_remember_card);
        this.switchRememberCard = rootView.findViewById(R.id.switch_remember_card);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentCreditCardInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent is passed so that the root's layout attributes are read against it, while
        // attaching waits for the flag; parent must not be null when attachToParent is true.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_credit_card_info, parent, false);
        if (attachToParent) {
            // Attaching here instead of in inflate keeps root, not parent, as the view to wrap.
            parent.addView(root);
        }
        return new FragmentCreditCardInfoBinding(root);
    }

    public static FragmentCreditCardInfoBinding bind(View rootView) {
        // The cast fails unless the given view is this layout's LinearLayout root; its children
        // are searched from there.
        return new FragmentCreditCardInfoBinding((LinearLayout) rootView);
    }
}
