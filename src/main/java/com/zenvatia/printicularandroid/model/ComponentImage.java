package com.zenvatia.printicularandroid.model;

import com.galvaren.core.models.Uploadable;

import java.io.Serializable;

/**
 * An image that fills one region of a line item's template.
 */
public class ComponentImage implements Uploadable, Serializable {
    private final String localFileLocation;
    private final String remoteFileLocation;
    private final ComponentImageType type;
    private final String checksum;
    private final String mimeType;
    private boolean uploaded;

    public ComponentImage(String localFileLocation, String remoteFileLocation, ComponentImageType type, String checksum, String mimeType) {
        this.localFileLocation = localFileLocation;
        this.remoteFileLocation = remoteFileLocation;
        this.type = type;
        this.checksum = checksum;
        this.mimeType = mimeType;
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
