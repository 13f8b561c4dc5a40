/*
 * Extends Photo with data Google Photos supplies: a MIME type fixed at construction, a print score
 * that can be replaced, an expiry time and a new flag, the last two starting at 0 and false.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

import com.zenvatia.photokit.SourceTypeEnum;
import com.zenvatia.photokit.models.googlephotos.QualityScore;

/**
 * A photo from Google Photos. Its URLs expire; isNew marks photos the latest picker session
 * brought in.
 */
public class GooglePhoto extends Photo {
    private final String mimeType;
    private QualityScore printScore;
    private long expirationTimestamp;
    private boolean isNew;

    public GooglePhoto(String id, Uri uri, Uri thumbnailUri, SourceTypeEnum sourceTypeEnum, QualityScore printScore, String mimeType) {
        super(id, uri, thumbnailUri, sourceTypeEnum);
        this.printScore = printScore;
        this.mimeType = mimeType;
    }

    /**
     * Overrides Photo.getMimeType, so the type comes from the source instead of being guessed from
     * the file name in the URI.
     */
    public String getMimeType() {
        return mimeType;
    }

    public QualityScore getPrintScore() {
        return printScore;
    }

    public void setPrintScore(QualityScore printScore) {
        this.printScore = printScore;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setExpirationTimestamp(long expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
