package com.galvaren.printicularsdk.model.jsonapi.content;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * The promotion a content item carries: what its dialog shows and where it sends the user.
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
    @Json(name = "redirectToFirstScreen")
    private boolean redirectToFirstScreen;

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
}
