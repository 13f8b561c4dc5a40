/*
 * An uploadable image record for a template region. Its remote path is built from the upload
 * bucket, the device id and the checksum, and its uploaded flag is read and set through
 * Uploadable.
 */
package com.zenvatia.printicularandroid.model;

import com.galvaren.core.models.Uploadable;

import java.io.Serializable;

/**
 * An image that fills one region of a line item's template.
 */
public class ComponentImage implements Uploadable, Serializable {
    private final String localFileLocation;
    private String remoteFileLocation;
    private final ComponentImageType type;
    /**
     * Names the remote file, so images with the same checksum from one device and bucket get the
     * same path.
     */
    private final String checksum;
    private final String mimeType;
    /**
     * False from construction until setUploaded changes it.
     */
    private boolean uploaded;

    public ComponentImage(String localFileLocation, String remoteFileLocation, ComponentImageType type, String checksum, String mimeType) {
        this.localFileLocation = localFileLocation;
        this.remoteFileLocation = remoteFileLocation;
        this.type = type;
        this.checksum = checksum;
        this.mimeType = mimeType;
    }

    /**
     * Where the image goes in the upload bucket: the device's folder, named by checksum.
     */
    public void setRemoteFileLocation(String bucket, String deviceId) {
        // Replaces any path given to the constructor; e.g. bucket "b", device "d" and checksum "c"
        // give "b/d/c".
        this.remoteFileLocation = bucket + "/" + deviceId + "/" + checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    @Override
    public boolean isUploaded() {
        return uploaded;
    }

    @Override
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
