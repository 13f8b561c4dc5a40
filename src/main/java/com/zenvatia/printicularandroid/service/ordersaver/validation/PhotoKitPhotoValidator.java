/*
 * Implements PhotoValidator by picking a check from the URI's scheme and wrapping the answer in a
 * ValidatedPhoto, so each item comes back with a yes or no.
 */
package com.zenvatia.printicularandroid.service.ordersaver.validation;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.OrderItem;

import java.io.File;

/**
 * Checks an order item's original photo by its URI: a file must exist and be readable, a network
 * URL is taken as accessible. Any other URI (such as a content URI) is accessible when the
 * content resolver can open it.
 */
public class PhotoKitPhotoValidator implements PhotoValidator {
    private final Context context;

    public PhotoKitPhotoValidator(Context context) {
        this.context = context;
    }

    @Override
    public ValidatedPhoto isPhotoAccessible(OrderItem orderItem) {
        Photo photo = orderItem.getOriginalPhoto();
        Uri uri = photo != null ? photo.getUri() : null;
        boolean accessible;
        // An item with no original photo, or a photo without a URI, counts as inaccessible.
        if (uri == null) {
            accessible = false;
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A directory fails the isFile check, and a file without read permission fails
            // canRead.
            accessible = file.isFile() && file.canRead();
        } else if (URLUtil.isNetworkUrl(uri.toString())) {
            accessible = true;
        } else {
            // Opening the URI for reading is the whole check, and try-with-resources closes the
            // descriptor at once; any exception, such as a missing file or a revoked permission,
            // counts as inaccessible.
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                accessible = descriptor != null;
            } catch (Exception e) {
                accessible = false;
            }
        }
        return new ValidatedPhoto(orderItem, accessible);
    }
}
