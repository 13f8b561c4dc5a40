/*
 * Joins a print service with the client's settings for it; both getters resolve their reference
 * against this resource's document and give null when it is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientRegionPrintService" resource: a print service offered in a region, with the
 * client's settings for it.
 */
@JsonApi(type = "ClientRegionPrintService")
public class V2ClientRegionPrintService extends Resource implements Serializable {
    /**
     * Both references are resolved on each getter call, not stored as objects.
     */
    @Json(name = "printService")
    private HasOne<V2PrintService> printService;
    @Json(name = "clientPrintService")
    private HasOne<V2ClientPrintService> clientPrintService;

    public V2PrintService getPrintService() {
        return printService != null ? printService.get(getDocument()) : null;
    }

    public V2ClientPrintService getClientPrintService() {
        return clientPrintService != null ? clientPrintService.get(getDocument()) : null;
    }
}
