/*
 * Wraps an already inflated cart toolbar include, finding its toolbar and delete button inside
 * that root only.
 */
package com.zenvatia.printicularandroid.databinding;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.zenvatia.printicularandroid.R;

/**
 * View binding for layout_cart_toolbar.xml, written by hand as the build generates none.
 */
public final class LayoutCartToolbarBinding {
    private final View rootView;
    public final Toolbar cartToolbar;
    public final ImageButton btnDelete;

    /**
     * Any View type is accepted as root, since no cast is made.
     */
    private LayoutCartToolbarBinding(View rootView) {
        this.rootView = rootView;
        this.cartToolbar = rootView.findViewById(R.id.cart_toolbar);
        this.btnDelete = rootView.findViewById(R.id.btn_delete);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The only way to build one; this binding never inflates.
     */
    public static LayoutCartToolbarBinding bind(View rootView) {
        return new LayoutCartToolbarBinding(rootView);
    }
}
