/*
 * Moshi fills accessToken from the JSON key access_token; any other key in the answer is ignored.
 */
package com.zenvatia.photokit.models.instagram;

import com.squareup.moshi.Json;

/**
 * A token answer of the Instagram API (short- or long-lived).
 */
public class InstagramAccessToken {
    @Json(name = "access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
