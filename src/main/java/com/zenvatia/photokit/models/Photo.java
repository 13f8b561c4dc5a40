/*
 * Describes a picked photo for display and upload: the constructor fixes id, source and the two
 * URIs, kept as strings and parsed back into Uri on each read, while size, name, date, local copy,
 * checksum and flags are set later. isValid, getFileLocation and getMimeType all work from the
 * parsed URI, and equality rests on the id alone.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

import com.galvaren.core.models.Uploadable;
import com.zenvatia.photokit.SourceTypeEnum;

import java.io.File;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.Objects;

/**
 * A photo picked from a source. The URIs are kept as strings, so the photo serializes both with
 * Java serialization and with Gson.
 */
public class Photo implements Uploadable, Serializable {
    /**
     * The only value equals and hashCode use; final, so a photo's hash cannot change while it sits
     * in a HashSet or HashMap.
     */
    private final String id;
    private final String uriString;
    private final String thumbnailUriString;
    private final SourceTypeEnum sourceTypeEnum;
    /**
     * Plain ints, so 0 until a setter runs.
     */
    private int width;
    private int height;
    private String name;
    private String date;
    private String localFileUriString;
    private String checksum;
    private boolean uploaded;
    private boolean mainPhoto;

    public Photo(String id, Uri uri, Uri thumbnailUri, SourceTypeEnum sourceTypeEnum) {
        this.id = id;
        // A null Uri stays null, so getUri later returns null and isValid false.
        this.uriString = uri != null ? uri.toString() : null;
        this.thumbnailUriString = thumbnailUri != null ? thumbnailUri.toString() : null;
        this.sourceTypeEnum = sourceTypeEnum;
    }

    public String getId() {
        return id;
    }

    public Uri getUri() {
        // A new Uri is parsed on each call, so compare results with equals, not ==.
        return uriString != null ? Uri.parse(uriString) : null;
    }

    public SourceTypeEnum getSourceTypeEnum() {
        return sourceTypeEnum;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Uri getThumbnailUri() {
        return thumbnailUriString != null ? Uri.parse(thumbnailUriString) : null;
    }

    /**
     * The same as getSourceTypeEnum, under the name Uploadable gives it.
     */
    @Override
    public SourceTypeEnum getSourceType() {
        return sourceTypeEnum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Where a downloaded copy of a network photo is kept, or null.
     */
    public String getLocalFileUriString() {
        return localFileUriString;
    }

    public void setLocalFileUriString(String localFileUriString) {
        this.localFileUriString = localFileUriString;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public boolean isUploaded() {
        return uploaded;
    }

    @Override
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * True for the photo that stands for a whole line item, such as its cropped thumbnail.
     */
    public boolean isMainPhoto() {
        return mainPhoto;
    }

    public void setMainPhoto(boolean mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    /**
     * A photo is valid while it has a URI and, for a file, the file is still there.
     */
    public boolean isValid() {
        Uri uri = getUri();
        if (uri == null) {
            return false;
        }
        // Only file URIs are checked on disk: one whose path names a missing file or a directory
        // fails, while content or web URIs pass as soon as a URI exists.
        return !"file".equals(uri.getScheme()) || new File(uri.getPath()).isFile();
    }

    /**
     * Where the photo's file is: the path of a file URI, else the URI itself.
     */
    public String getFileLocation() {
        Uri uri = getUri();
        if (uri == null) {
            return null;
        }
        // For a file URI the scheme is dropped, giving a plain path for java.io use; a content URI
        // comes back whole as its string.
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * The MIME type its file name tells, or null.
     */
    public String getMimeType() {
        Uri uri = getUri();
        // Guesses from the last path segment's extension: a segment "beach.jpg" gives image/jpeg,
        // while one with no known extension gives null.
        return uri != null && uri.getLastPathSegment() != null
                ? URLConnection.guessContentTypeFromName(uri.getLastPathSegment()) : null;
    }

    /**
     * A photo is the same photo by its id.
     */
    @Override
    public boolean equals(Object o) {
        // Source, URIs and flags are ignored, and a subclass instance equals a plain Photo with
        // the same id; two null ids are equal too.
        return o instanceof Photo && Objects.equals(id, ((Photo) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
