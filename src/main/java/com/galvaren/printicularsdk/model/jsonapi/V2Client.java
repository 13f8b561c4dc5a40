/*
 * Model of the client resource: settings as plain strings and four relationships held as
 * references. Each relationship getter hands this resource's document to the reference, so
 * regions, fonts and colours are looked up among the resources that document contains rather than
 * stored here. PrinticularSDK receives it from its client request and also collects print services
 * from its document.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IClient;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Client" resource: the app's settings, regions and template text styles. Relationships
 * resolve through the document it was read from; a relationship absent from the payload gives null.
 */
@JsonApi(type = "Client")
public class V2Client extends Resource implements IClient, Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "uploadBucket")
    private String uploadBucket;
    @Json(name = "termsAndConditionsUrl")
    private String termsAndConditionsUrl;
    @Json(name = "privacyPolicyUrl")
    private String privacyPolicyUrl;
    /**
     * Kept as references; getClientRegions resolves them on every call.
     */
    @Json(name = "clientRegions")
    private HasMany<V2ClientRegion> clientRegions;
    /**
     * A single reference, resolved the same way by getDefaultClientRegion.
     */
    @Json(name = "defaultClientRegion")
    private HasOne<V2ClientRegion> defaultClientRegion;
    @Json(name = "templateTextFonts")
    private HasMany<V2ClientTemplateTextFont> templateTextFonts;
    @Json(name = "templateTextColors")
    private HasMany<V2ClientTemplateTextColor> templateTextColors;

    /**
     * Not part of IClient, unlike the three string getters below.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getUploadBucket() {
        return uploadBucket;
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public List<V2ClientRegion> getClientRegions() {
        return clientRegions != null ? clientRegions.get(getDocument()) : null;
    }

    public V2ClientRegion getDefaultClientRegion() {
        return defaultClientRegion != null ? defaultClientRegion.get(getDocument()) : null;
    }

    /**
     * The fonts returned implement IFont, so they can be handed to PrinticularSDK.downloadFonts.
     */
    public List<V2ClientTemplateTextFont> getTemplateTextFonts() {
        return templateTextFonts != null ? templateTextFonts.get(getDocument()) : null;
    }

    public List<V2ClientTemplateTextColor> getTemplateTextColors() {
        return templateTextColors != null ? templateTextColors.get(getDocument()) : null;
    }
}
