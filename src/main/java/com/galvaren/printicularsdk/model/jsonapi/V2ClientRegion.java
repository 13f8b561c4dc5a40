/*
 * Model of a client region: a country code plus three relationships that its getters resolve
 * against the document it was read from, each giving null when absent from the payload.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientRegion" resource: a country of the client with its print services.
 */
@JsonApi(type = "ClientRegion")
public class V2ClientRegion extends Resource implements Serializable {
    @Json(name = "countryCode")
    private String countryCode;
    /**
     * References to per-region entries, each linking a print service with the client's settings
     * for it.
     */
    @Json(name = "clientRegionPrintServices")
    private HasMany<V2ClientRegionPrintService> clientRegionPrintServices;
    /**
     * Points straight at a V2PrintService rather than at a region entry, so it carries no client
     * settings; the delivery default works the same way.
     */
    @Json(name = "defaultPickupPrintService")
    private HasOne<V2PrintService> defaultPickupPrintService;
    @Json(name = "defaultDeliveryPrintService")
    private HasOne<V2PrintService> defaultDeliveryPrintService;

    public String getCountryCode() {
        return countryCode;
    }

    public List<V2ClientRegionPrintService> getClientRegionPrintServices() {
        return clientRegionPrintServices != null ? clientRegionPrintServices.get(getDocument()) : null;
    }

    public V2PrintService getDefaultPickupPrintService() {
        return defaultPickupPrintService != null ? defaultPickupPrintService.get(getDocument()) : null;
    }

    public V2PrintService getDefaultDeliveryPrintService() {
        return defaultDeliveryPrintService != null ? defaultDeliveryPrintService.get(getDocument()) : null;
    }
}
