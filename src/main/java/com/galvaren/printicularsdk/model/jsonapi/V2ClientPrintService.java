/*
 * Model that Moshi fills from a ClientPrintService resource, exposing through IClientPrintService
 * the payment configuration and the print service's own terms and privacy URLs.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService;
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfig;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientPrintService" resource: payment settings and links for one print service.
 */
@JsonApi(type = "ClientPrintService")
public class V2ClientPrintService extends Resource implements IClientPrintService, Serializable {
    /**
     * Read as a nested attribute object, not as a relationship, so it needs no document to
     * resolve.
     */
    @Json(name = "paymentConfig")
    private PaymentConfig paymentConfig;
    /**
     * These sit beside the client-wide URLs on V2Client, letting each print service carry its own.
     */
    @Json(name = "termsAndConditionsUrl")
    private String termsAndConditionsUrl;
    @Json(name = "privacyPolicyUrl")
    private String privacyPolicyUrl;

    @Override
    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return termsAndConditionsUrl;
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
