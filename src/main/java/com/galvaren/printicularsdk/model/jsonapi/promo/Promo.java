/*
 * Reads a content item as a promo; only the redirect flag is added, guarded against missing
 * content data.
 */
package com.galvaren.printicularsdk.model.jsonapi.promo;

import com.galvaren.printicularsdk.model.jsonapi.content.Content;

/**
 * The older form of a promotion: a content item read as a promo.
 */
public class Promo extends Content {

    /**
     * False when the content carries no promotion data.
     */
    public boolean isRedirectToFirstScreen() {
        return getContentData() != null && getContentData().isRedirectToFirstScreen();
    }
}
