/*
 * An album as a source builds it: the constructor fixes id and name, and the thumbnail, count,
 * creation date, loaded photos and expiry are set later, so each reads null or 0 until a source
 * sets it. LocalSource sets the thumbnail and count while listing albums, and the photo list when
 * it loads an album's photos.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

import java.util.List;

/**
 * An album with the photos loaded from it and, for sources whose photo URLs expire, when they
 * expire.
 */
public class PhotoAlbum implements Album {
    private final String id;
    private final String name;
    private String createDate;
    private Uri thumbnailUri;
    /**
     * Boxed, so it reads null until a source sets it, which is not the same as an album counted at
     * 0.
     */
    private Integer photosCount;
    private List<Photo> internalPhotos;
    private long expirationTimestamp;

    public PhotoAlbum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    @Override
    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public Integer getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(Integer photosCount) {
        this.photosCount = photosCount;
    }

    public List<Photo> getInternalPhotos() {
        return internalPhotos;
    }

    /**
     * The list is stored as passed in; LocalSource passes the same list it emits.
     */
    public void setInternalPhotos(List<Photo> internalPhotos) {
        this.internalPhotos = internalPhotos;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setExpirationTimestamp(long expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }
}
