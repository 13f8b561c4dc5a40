/*
 * Moshi reads the stripe, payInStore and noPayment objects into three PaymentConfiguration fields;
 * any of them is null when its key is missing, so callers must check before calling isEnabled.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * The ways of paying a print service accepts for the client.
 */
public class PaymentConfig implements Serializable {
    @Json(name = "stripe")
    private PaymentConfiguration stripeConfig;
    @Json(name = "payInStore")
    private PaymentConfiguration payInStoreConfig;
    @Json(name = "noPayment")
    private PaymentConfiguration noPaymentConfig;

    public PaymentConfiguration getStripeConfig() {
        return stripeConfig;
    }

    public PaymentConfiguration getPayInStoreConfig() {
        return payInStoreConfig;
    }

    public PaymentConfiguration getNoPaymentConfig() {
        return noPaymentConfig;
    }
}
