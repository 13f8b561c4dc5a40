/*
 * Maps a content territory resource; its only attribute is the country code, returned as read and
 * null when absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.content;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ContentTerritory" resource: a country a content item is shown in.
 */
@JsonApi(type = "ContentTerritory")
public class ContentTerritory extends Resource implements Serializable {
    @Json(name = "countryCode")
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }
}
