/*
 * Holds one flag; as a primitive, enabled reads false when the payload omits it.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * One way of paying for an order.
 */
public class PaymentConfiguration implements Serializable {
    @Json(name = "enabled")
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
