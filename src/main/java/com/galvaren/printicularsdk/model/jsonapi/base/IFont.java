/*
 * A font's name and download URL, plus a File the caller sets once it is downloaded; isAvailable
 * reports whether it is ready.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.io.File;

/**
 * A template text font; it is available once its file has been downloaded.
 */
public interface IFont {
    String getName();

    String getUrl();

    File getFile();

    void setFile(File file);

    boolean isAvailable();
}
