/*
 * Models a JSON:API resource of type "content" that jsonapi2 builds from a document. Plain
 * attributes map onto fields through their @Json names. The two HasMany relationships hold only
 * references, which the list getters resolve against the document the resource belongs to,
 * obtained through getDocument(). The notification, cross-sell and content payloads are nested
 * objects, not relationships.
 */
package com.galvaren.printicularsdk.model.jsonapi.content;

import com.galvaren.printicularsdk.model.jsonapi.V2PrintService;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "content")
public class Content extends Resource implements Serializable {
    @Json(name = "contentType")
    String contentType;
    @Json(name = "name")
    String name;
    @Json(name = "standardAppNotification")
    StandardAppNotification appNotification;
    @Json(name = "crossSell")
    CrossSell crossSell;
    /**
     * This is a relationship, not an attribute: it holds resource identifiers that
     * getContentTerritories resolves on demand.
     */
    @Json(name = "contentTerritories")
    private HasMany<ContentTerritory> contentTerritories;
    @Json(name = "content")
    ContentData contentData;
    @Json(name = "timeZone")
    String timeZone;
    /**
     * startDate and endDate stay raw strings. Nothing here parses them or applies timeZone; that
     * value is only carried alongside.
     */
    @Json(name = "startDate")
    String startDate;
    @Json(name = "endDate")
    String endDate;
    @Json(name = "printServices")
    private HasMany<V2PrintService> printServices;

    public StandardAppNotification getAppNotification() {
        return appNotification;
    }

    public ContentData getContentData() {
        return contentData;
    }

    public List<ContentTerritory> getContentTerritories() {
        // Returns null, not an empty list, when the payload had no contentTerritories
        // relationship. Otherwise it resolves the references against this resource's document.
        return contentTerritories != null ? contentTerritories.get(getDocument()) : null;
    }

    public String getContentType() {
        return contentType;
    }

    public CrossSell getCrossSell() {
        return crossSell;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    public List<V2PrintService> getPrintServices() {
        // Returns null when the printServices relationship was absent, and otherwise resolves it
        // the same way as getContentTerritories.
        return printServices != null ? printServices.get(getDocument()) : null;
    }

    /**
     * This is an alias of getContentType and reads the same contentType field.
     */
    public String getPromoType() {
        return contentType;
    }

    public String getStartDate() {
        return startDate;
    }


    public String getTimeZone() {
        return timeZone;
    }

    public void setAppNotification(StandardAppNotification appNotification) {
        this.appNotification = appNotification;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCrossSell(CrossSell crossSell) {
        this.crossSell = crossSell;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes contentType, so setPromoType and setContentType overwrite each other's value.
     */
    public void setPromoType(String promoType) {
        this.contentType = promoType;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
