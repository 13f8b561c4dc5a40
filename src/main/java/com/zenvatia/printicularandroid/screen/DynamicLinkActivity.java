/*
 * Adds promotion handling on top of BaseActivity. On every resume it first shows a promo that the
 * shared order marks as pending, and then asks Firebase Dynamic Links for a link in the launching
 * intent. A link that carries a promotion_id is looked up through the SDK, stored on the order and
 * shown. A promo that must appear on the first screen sets the pending flag and returns to
 * AddPhotosActivity, whose resume in this class shows the promo from the order.
 */
package com.zenvatia.printicularandroid.screen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.promo.Promo;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity;
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder;

import timber.log.Timber;

public abstract class DynamicLinkActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // A promo left for a screen to show (the link's promo, else the start's content) shows now.
        if (sPrinticularOrder.getShouldShowPromoDialog()) {
            showPromoDialog(sPrinticularOrder.getPromo() != null ? sPrinticularOrder.getPromo() : sPrinticularOrder.getContent(),
                    this instanceof AddPhotosActivity);
        }
        // The lookup runs on every resume with the current intent, so the same link can be
        // resolved again each time the screen returns.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this::onSuccess)
                .addOnFailureListener(this::onFailure);
    }

    public void onFailure(Exception e) {
        // A failed lookup is only logged and tracked, and the screen carries on.
        Timber.e("No Dynamic Links", e);
        mTracker.logError("failed_to_get_dynamic_link", "Failed to get Firebase Dynamic link");
    }

    public void onSuccess(PendingDynamicLinkData deepLink) {
        // A null result means the intent carried no dynamic link.
        if (deepLink == null) return;
        // The link is recorded before the promotion id is checked, so a link without a promotion
        // is still stored on the order.
        sPrinticularOrder.setClickedEventLink(deepLink.getLink());
        String promoId = deepLink.getLink().getQueryParameter("promotion_id");
        // Both a missing parameter and an empty value such as "?promotion_id=" stop here without
        // contacting the server.
        if (promoId == null || promoId.isEmpty()) return;

        PrinticularSDK.shared(this).getPromoDialog(promoId, new PrinticularCallback<Promo>() {
            @Override
            public void onSuccess(Promo promo) {
                // The promo is stored on the order so that onResume can show it again after a
                // redirect to the first screen.
                sPrinticularOrder.setPromo(promo);
                showPromoDialog(promo, DynamicLinkActivity.this instanceof AddPhotosActivity);
            }

            @Override
            public void onFailure(PrinticularSdkError printicularSdkError) {
                Timber.e("No Dynamic Links", printicularSdkError);
                mTracker.logError("failed_to_get_dynamic_link", "Failed to get Firebase Dynamic link config from the server");
            }
        });
    }

    public void showPromoDialog(Content promo, boolean isFirstScreen) {
        // A dialog flagged as showing is dismissed first, so a newer promo replaces the current
        // dialog.
        if (isShowingDialog && dialog != null) {
            dialog.dismiss();
            isShowingDialog = false;
        } else if (isShowingDialog && dialog == null) {
            isShowingDialog = false;
        }

        if (!isShowingDialog && promoUtils.isActive(promo, this)) {
            // A promo that must appear on the first screen, opened elsewhere, is marked pending
            // and the app returns to AddPhotosActivity. There onResume finds the flag and calls
            // this method again with isFirstScreen true.
            if (promo.getContentData().isRedirectToFirstScreen() && !isFirstScreen) {
                sPrinticularOrder.setShouldShowPromoDialog(true);
                revertToFirstScreen();
                return;
            }
            // The pending flag is cleared before showing, so later resumes do not show the promo
            // again.
            sPrinticularOrder.setShouldShowPromoDialog(false);
            PromoDialogViewHolder holder = new PromoDialogViewHolder();
            // The close action dismisses the dialog through the field but leaves isShowingDialog
            // true; the next show method dismisses the dialog and resets the flag.
            holder.initPromoDialog(this, promo, view -> dialog.dismiss());
            dialog = new MaterialDialog.Builder(this)
                    .customView(holder.getView(), false)
                    .backgroundColorRes(R.color.colorTransparent)
                    .cancelable(false)
                    .build();

            // The dialog is not shown when the screen is finishing (for example, after a
            // redirect), and the flag is set only when the dialog is actually shown.
            if (!isFinishing()) {
                isShowingDialog = true;
                dialog.show();
            }
        }
    }
}
