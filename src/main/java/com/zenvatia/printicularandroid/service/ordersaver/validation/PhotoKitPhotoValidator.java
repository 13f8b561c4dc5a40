package com.zenvatia.printicularandroid.service.ordersaver.validation;

import android.net.Uri;
import android.webkit.URLUtil;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.OrderItem;

import java.io.File;

/**
 * Checks an order item's original photo by its URI: a file must exist and be readable, a network
 * URL is taken as accessible. Any other URI (such as a content URI, whose read grant may have
 * ended with the process) is accessible only when trustOtherUris is set.
 */
public class PhotoKitPhotoValidator implements PhotoValidator {
    private final boolean trustOtherUris;

    public PhotoKitPhotoValidator(boolean trustOtherUris) {
        this.trustOtherUris = trustOtherUris;
    }

    @Override
    public ValidatedPhoto isPhotoAccessible(OrderItem orderItem) {
        Photo photo = orderItem.getOriginalPhoto();
        Uri uri = photo != null ? photo.getUri() : null;
        boolean accessible;
        if (uri == null) {
            accessible = false;
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            accessible = file.isFile() && file.canRead();
        } else if (URLUtil.isNetworkUrl(uri.toString())) {
            accessible = true;
        } else {
            accessible = trustOtherUris;
        }
        return new ValidatedPhoto(orderItem, accessible);
    }
}
