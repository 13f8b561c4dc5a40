/*
 * Model of a font offered for template text: Moshi fills the name and download URL, and
 * PrinticularSDK.downloadFonts later sets the local file through IFont.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IFont;
import com.squareup.moshi.Json;

import java.io.File;
import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientTemplateTextFont" resource. The downloaded file is not part of the payload.
 */
@JsonApi(type = "ClientTemplateTextFont")
public class V2ClientTemplateTextFont extends Resource implements IFont, Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "url")
    private String url;
    /**
     * transient keeps the file out of Java serialization, and Moshi skips transient fields too, so
     * it is only ever set in code.
     */
    private transient File file;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public boolean isAvailable() {
        // Checks that the file exists now, so a font whose file was deleted counts as unavailable
        // and downloadFonts fetches it again.
        return file != null && file.isFile();
    }
}
