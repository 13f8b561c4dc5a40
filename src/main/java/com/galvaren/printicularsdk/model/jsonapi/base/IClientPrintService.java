/*
 * Read-only view of one print service's client settings: its id, a PaymentConfig telling which
 * payment ways are enabled, and its legal page URLs.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfig;

/**
 * The client's settings for one print service.
 */
public interface IClientPrintService {
    String getId();

    PaymentConfig getPaymentConfig();

    String getTermsAndConditionsUrl();

    String getPrivacyPolicyUrl();
}
