/*
 * Request body that PrinticularSDK wraps in an ObjectDocument to register a push token, holding
 * the token, the device id and the platform.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "PushNotificationToken" resource: a device's push token, registered with the print API.
 */
@JsonApi(type = "PushNotificationToken")
public class PushNotificationTokenRegister extends Resource implements Serializable {
    @Json(name = "token")
    private String token;
    @Json(name = "deviceId")
    private String deviceId;
    @Json(name = "platform")
    private String platform;

    /**
     * Empty constructor for reading the resource back from JSON.
     */
    public PushNotificationTokenRegister() {
    }

    public PushNotificationTokenRegister(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
        // The platform is fixed here, so the caller cannot set it.
        this.platform = "android";
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
