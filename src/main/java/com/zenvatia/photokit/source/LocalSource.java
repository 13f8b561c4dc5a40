/*
 * Reads the device's photos through the MediaStore, always newest first by DATE_ADDED. Logged in
 * means holding any one read permission from permissions; login asks for them through the
 * activity's result registry and reports the outcome by checking again. loadAlbums walks every
 * image once to build the all-photos album and one album per bucket, each with a count and its
 * newest photo as thumbnail. loadPhotos lists one bucket, or every image for the all album, and
 * stores the list on the album; both queries run on the io scheduler.
 */
package com.zenvatia.photokit.source;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.zenvatia.photokit.R;
import com.zenvatia.photokit.SourceTypeEnum;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo source for the device's photos, read from the MediaStore. Logged in means the app may read
 * the photos; the albums are "all photos" followed by one per folder (bucket), newest first.
 */
public class LocalSource extends PhotoSource {
    /**
     * Id of the all-photos album; loadPhotos drops the bucket filter when the album carries it.
     */
    private static final String LOCAL_ALBUM_ALL_ID = "local.all";
    /**
     * Prefixed to the MediaStore _ID to form a photo's id, e.g. _ID 42 gives local_42.
     */
    private static final String LOCAL_ID_PREFIX = "local_";
    /**
     * Fixed key the permission request is registered under in the activity's result registry.
     */
    private static final String PERMISSION_REQUEST_KEY = "com.zenvatia.photokit:local.permissions";

    @Override
    public SourceTypeEnum getSourceType() {
        return SourceTypeEnum.LOCAL;
    }

    @Override
    public boolean isLoggedIn(Context context) {
        // Any single granted permission counts, so on Android 14 a user who allowed only chosen
        // photos is logged in.
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for read access to the photos; completes once any of it is granted, fails otherwise.
     */
    @Override
    public Completable login(Activity activity) {
        return Completable.create(e -> {
            if (isLoggedIn(activity)) {
                e.onComplete();
                return;
            }
            // The result registry exists only on ComponentActivity, so any other activity cannot
            // ask and the login fails.
            if (!(activity instanceof ComponentActivity)) {
                e.onError(new Throwable("access_denied"));
                return;
            }
            // One-slot array, so the result callback, which runs after register returns, can reach
            // the launcher to unregister it.
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    PERMISSION_REQUEST_KEY,
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Unregistered first, so once the user answers, the login leaves no
                        // registration behind.
                        launcher[0].unregister();
                        // The granted map is not read; checking again covers every permission, so
                        // granting either of the two on Android 14 completes the login.
                        if (isLoggedIn(activity)) {
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("access_denied"));
                        }
                    });
            // Shows the system dialog; the completable stays pending until the user answers.
            launcher[0].launch(permissions());
        });
    }

    @Override
    public void logOut(Context context) {
        // Access is the system's to take back.
    }

    @Override
    public Observable<List<Album>> loadAlbums(Context context) {
        // One pass over all images, newest first, builds every album; the first row seen for each
        // bucket gives its thumbnail, so every thumbnail is the newest photo. E.g. rows A in X, B
        // in Y, C in X give all (3, thumbnail A), X (2, A), Y (1, B), listed in that order.
        return Observable.fromCallable(() -> {
            PhotoAlbum all = new PhotoAlbum(LOCAL_ALBUM_ALL_ID, context.getString(R.string.album_name_all));
            // Insertion order keeps the buckets in the order of their newest photo.
            Map<String, PhotoAlbum> buckets = new LinkedHashMap<>();
            int count = 0;
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            // A null cursor skips the loop, leaving only the all-photos album with count 0 and no
            // thumbnail; a non-null cursor is closed on every path.
            try (Cursor cursor = query(context, projection, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    Uri uri = photoUri(cursor.getLong(0));
                    if (count++ == 0) {
                        all.setThumbnailUri(uri);
                    }
                    // Columns 1 and 2 follow the projection order: bucket id, then bucket name.
                    String bucketId = cursor.getString(1);
                    PhotoAlbum bucket = buckets.get(bucketId);
                    if (bucket == null) {
                        bucket = new PhotoAlbum(bucketId, cursor.getString(2));
                        bucket.setThumbnailUri(uri);
                        // Starts at 0 because the increment below also counts this first row.
                        bucket.setPhotosCount(0);
                        buckets.put(bucketId, bucket);
                    }
                    bucket.setPhotosCount(bucket.getPhotosCount() + 1);
                }
            }
            all.setPhotosCount(count);
            List<Album> albums = new ArrayList<>();
            albums.add(all);
            albums.addAll(buckets.values());
            return albums;
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album) {
        // The error is emitted on subscription, before any query runs.
        if (album == null) {
            return Observable.error(new Throwable("The album is null"));
        }
        return Observable.fromCallable(() -> {
            List<Photo> photos = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED};
            // The all album is not a bucket, so its query has no selection; any other album's id
            // becomes the BUCKET_ID argument.
            boolean all = LOCAL_ALBUM_ALL_ID.equals(album.getId());
            try (Cursor cursor = query(context, projection,
                    all ? null : MediaStore.Images.Media.BUCKET_ID + " = ?",
                    all ? null : new String[]{album.getId()})) {
                while (cursor != null && cursor.moveToNext()) {
                    Uri uri = photoUri(cursor.getLong(0));
                    Photo photo = new Photo(LOCAL_ID_PREFIX + cursor.getLong(0), uri, uri, SourceTypeEnum.LOCAL);
                    photo.setWidth(cursor.getInt(1));
                    photo.setHeight(cursor.getInt(2));
                    photo.setName(cursor.getString(3));
                    // DATE_ADDED holds seconds since the epoch, kept here as its decimal string.
                    photo.setDate(String.valueOf(cursor.getLong(4)));
                    photos.add(photo);
                }
            }
            album.setInternalPhotos(photos);
            return photos;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Both loaders read through here, so album and photo order come from this one sort; a null
     * result is treated by both callers as no rows.
     */
    private Cursor query(Context context, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    private Uri photoUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Any one of these gives access: all images, or (Android 14+) the images the user chose.
     */
    private String[] permissions() {
        // Checked from the newest SDK down, so each version gets only the permissions it defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }
}
