/*
 * Base type every photo source extends: log-in state with login and logOut, then albums and each
 * album's photos as Rx streams. loadAlbums hands out Album values, while loadPhotos takes the
 * concrete PhotoAlbum, which a source may fill with the photos it loaded.
 */
package com.zenvatia.photokit.models;

import android.app.Activity;
import android.content.Context;

import com.zenvatia.photokit.SourceTypeEnum;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * A place photos come from (the device, a social network, a photo service): log-in state, albums
 * and their photos.
 */
public abstract class PhotoSource {
    public abstract SourceTypeEnum getSourceType();

    public abstract boolean isLoggedIn(Context context);

    /**
     * Completes once logged in; fails when the log-in fails or is cancelled.
     */
    public abstract Completable login(Activity activity);

    public abstract void logOut(Context context);

    public abstract Observable<List<Album>> loadAlbums(Context context);

    public abstract Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album);
}
