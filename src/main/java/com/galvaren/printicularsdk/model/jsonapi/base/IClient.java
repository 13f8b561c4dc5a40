/*
 * Read-only view of the client: an upload bucket name and two legal page URLs.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * The client (the app's account on the print API).
 */
public interface IClient {
    String getUploadBucket();

    String getTermsAndConditionsUrl();

    String getPrivacyPolicyUrl();
}
