/*
 * Finds the zoomed cart screen's views once, after inflating its LinearLayout root without a
 * parent, and binds the included toolbar through its own binding.
 */
package com.zenvatia.printicularandroid.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.printicularandroid.R;

/**
 * View binding for activity_zoomed_cart.xml, written by hand as the build generates none.
 */
public final class ActivityZoomedCartBinding {
    private final LinearLayout rootView;
    public final LayoutCartToolbarBinding layoutToolbar;
    public final RecyclerView rvCartZoomedImage;
    public final TextView tvCartZoomedImageCounter;
    public final TextView textViewLongDescription;

    private ActivityZoomedCartBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The include is bound on its own, so btn_delete is looked up inside the toolbar only.
        this.layoutToolbar = LayoutCartToolbarBinding.bind(rootView.findViewById(R.id.layout_toolbar));
        this.rvCartZoomedImage = rootView.findViewById(R.id.rv_cart_zoomed_image);
        this.tvCartZoomedImageCounter = rootView.findViewById(R.id.tv_cart_zoomed_image_counter);
        this.textViewLongDescription = rootView.findViewById(R.id.text_view_long_description);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityZoomedCartBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout's root to be a LinearLayout; no parent is passed, so the
        // caller attaches the root itself.
        return new ActivityZoomedCartBinding((LinearLayout) inflater.inflate(R.layout.activity_zoomed_cart, null, false));
    }
}
