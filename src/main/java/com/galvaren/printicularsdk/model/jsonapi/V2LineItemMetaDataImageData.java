/*
 * Plain holder for one image's details inside a line item's metadata: source, URL, pixel size,
 * hash, MIME type, file length and file name. Moshi reads and writes it through the @Json names,
 * and callers use it through IImageData getters and setters. Width and height are primitives, so
 * they read as 0 when the JSON leaves them out.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IImageData;
import com.squareup.moshi.Json;

import java.io.Serializable;

public class V2LineItemMetaDataImageData implements IImageData, Serializable {
    @Json(name = "source")
    private String source;
    @Json(name = "url")
    private String url;
    @Json(name = "width")
    private int width;
    @Json(name = "height")
    private int height;
    @Json(name = "hash")
    private String hash;
    @Json(name = "mimeType")
    private String mimeType;
    /**
     * Stored boxed but exposed as int. getFileLength unboxes it, so the value must have come from
     * JSON or from setFileLength before it is read. setFileLength boxes the int back.
     */
    @Json(name = "fileLength")
    private Integer fileLength;
    @Json(name = "fileName")
    private String fileName;

    @Override
    public int getFileLength() {
        return this.fileLength;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }
}
