/*
 * Every property has a setter, so an implementation can be filled in step by step; the file
 * length, width and height are plain ints and cannot be null, unlike the strings.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Description of an image of a line item.
 */
public interface IImageData {
    int getFileLength();

    String getFileName();

    String getHash();

    int getHeight();

    String getMimeType();

    String getSource();

    String getUrl();

    int getWidth();

    void setFileLength(int fileLength);

    void setFileName(String fileName);

    void setHash(String hash);

    void setHeight(int height);

    void setMimeType(String mimeType);

    void setSource(String source);

    void setUrl(String url);

    void setWidth(int width);
}
