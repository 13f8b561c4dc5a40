/*
 * Holds one process-wide instance, made lazily by shared(), that owns a single CallbackManager, so
 * every caller registers with and forwards results to the same manager.
 */
package com.zenvatia.photokit;

import com.facebook.CallbackManager;

/**
 * What the photo sources share: the Facebook callback manager that activities hand their results
 * to, and the flags the sources read.
 */
public class PhotoKit {
    /**
     * When true, Google Photos signs in with the library (partner) scopes instead of the picker
     * scope alone.
     */
    public static boolean enableGooglePhotoPartnerAPI = false;

    private static PhotoKit instance;

    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Synchronized so two threads asking first still end up with one instance.
     */
    public static synchronized PhotoKit shared() {
        if (instance == null) {
            instance = new PhotoKit();
        }
        return instance;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }
}
