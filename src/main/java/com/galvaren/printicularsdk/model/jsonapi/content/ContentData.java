/*
 * Moshi reads a content item's data object into this tree: top-level texts, a coupon, a redirect
 * flag, a per-screen map of the same type and a list of conditions. Nothing is copied or defaulted
 * here, so absent objects, maps and lists come back null.
 */
package com.galvaren.printicularsdk.model.jsonapi.content;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The promotion a content item carries: what its dialog shows, on which screens, where it sends
 * the user and the conditions the order must meet.
 */
public class ContentData implements Serializable {
    @Json(name = "title")
    private String title;
    @Json(name = "message")
    private String message;
    @Json(name = "imageUrl")
    private String imageUrl;
    @Json(name = "couponCode")
    private String couponCode;
    /**
     * Primitive, so it reads false when the key is absent; Promo.isRedirectToFirstScreen returns
     * this value once content data exists.
     */
    @Json(name = "redirectToFirstScreen")
    private boolean redirectToFirstScreen;
    /**
     * The dialog as each named screen ("Landing") shows it, in this same form.
     */
    @Json(name = "screens")
    private Map<String, ContentData> screens;
    @Json(name = "conditions")
    private List<ConditionData> conditions;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public boolean isRedirectToFirstScreen() {
        return redirectToFirstScreen;
    }

    public Map<String, ContentData> getScreens() {
        // Returned as stored, so a caller changing the map changes this object; each entry is
        // itself a ContentData and may carry its own screens and conditions.
        return screens;
    }

    public List<ConditionData> getConditions() {
        // Null when the payload has no conditions key; no empty list is made here.
        return conditions;
    }

    /**
     * A condition the order must meet for the promo to show: its type (a ConditionType name) and,
     * for a minimum-product condition, how many of the listed products (ids or codes) it needs.
     */
    public static class ConditionData implements Serializable {
        @Json(name = "type")
        private String type;
        /**
         * An int, so it reads 0 when the key is absent.
         */
        @Json(name = "minimumQuantity")
        private int minimumQuantity;
        @Json(name = "productIds")
        private List<String> productIds;

        public String getType() {
            return type;
        }

        public int getMinimumQuantity() {
            return minimumQuantity;
        }

        public List<String> getProductIds() {
            return productIds;
        }
    }
}
