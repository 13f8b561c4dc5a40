/*
 * Shrinks a local photo to about the pixel size a product needs, applies its EXIF rotation and
 * saves it as a new JPEG in the app's files directory, returning a new Photo for upload; a network
 * URL is returned unchanged. minimizeSingleImageSize chains two Flowables. The first reads the
 * image bounds, picks a power-of-two sample size, decodes the image, and scales and rotates it
 * with one Matrix. The second compresses the bitmap to a file and builds the Photo. For example,
 * an 8000x6000 photo for an 1800x1200 product is decoded at 2000x1500 and scaled by 0.9 to
 * 1800x1350.
 */
package com.galvaren.printicularsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Pair;
import android.webkit.URLUtil;

import androidx.exifinterface.media.ExifInterface;

import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.zenvatia.photokit.models.Photo;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import timber.log.Timber;

public class ImageManipulationUtils {
    /**
     * Multiplier applied to the product's width and height only when it has no usable pixel size;
     * a 6 by 4 product becomes 1800 by 1200.
     */
    private static final int DPI = 300;
    /**
     * Appended to the source photo's id to form the new photo's id.
     */
    static final String MANIPULATED = ":manipulated";

    /**
     * A network URL has no local file to decode, so the same Photo is emitted as is.
     */
    public Flowable<Photo> minimizeSingleImageSize(Pair<Photo, Product> photoProductPair, Context context) {
        if (URLUtil.isNetworkUrl(photoProductPair.first.getUri().toString())) {
            return Flowable.just(photoProductPair.first);
        }

        return bitmapCreationFlowable(photoProductPair)
                .concatMap(bitmap -> bitmapCompressFlowable(bitmap, photoProductPair.first, context));
    }

    private Flowable<Bitmap> bitmapCreationFlowable(Pair<Photo, Product> photoProductPair) {
        return Flowable.<Bitmap>create(e -> {
            long now = System.currentTimeMillis();
            Product product = photoProductPair.second;
            Photo photo = photoProductPair.first;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the full decode.
            options.inJustDecodeBounds = true;

            Timber.d("CompressedImage: " + photo.getUri().getPath());
            BitmapFactory.decodeFile(photo.getUri().getPath(), options);

            Timber.d("CompressedImage: " + photo.getUri().getPath() + " width: " + options.outWidth + " height: " + options.outHeight);
            Pair<Double, Double> productMeasurements = getProductSize(product);
            double productWidth = productMeasurements.first;
            double productHeight = productMeasurements.second;

            options.inJustDecodeBounds = false;
            int downsampled = calculateInSampleSize(options, productWidth, productHeight);
            // A result of -1, meaning unreadable bounds, falls back to 1, a full-size decode.
            options.inSampleSize = downsampled > 0 ? downsampled : 1;
            // After this decode, outWidth and outHeight hold the sampled bitmap's size, which
            // getScale and createBitmap rely on.
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getUri().getPath(), options);

            Pair<Double, Double> photoMeasurements = getPhotoSize(options, productWidth, productHeight);
            double width = photoMeasurements.first;
            double height = photoMeasurements.second;
            // Scale is measured against the sampled size; for example, 2000x1500 against an
            // 1800x1200 target gives 0.9.
            double scale = getScale(width, height, options);
            int rotationRequired = getRotation(photo);

            Timber.d("Values: " + width + " " + height + " scale: " + scale);

            Timber.d("Bitmap, time taken: " + (System.currentTimeMillis() - now));
            e.onNext(getManipulatedBitmap(bitmap, scale, rotationRequired, options));
            e.onComplete();

        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns -1 when the bounds couldn't be read. For an 8000x6000 image and a 1800x1200 product,
     * halving twice still leaves 2000x1500, above the product, and a third halving would not, so
     * it returns 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, double productWidth, double productHeight) {
        Timber.d("optionsWidth: " + options.outWidth + " optionsHeight: " + options.outHeight);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Timber.d("downsampled by: -1");
            return -1;
        }

        int inSampleSize = 1;

        // the sample size is doubled while both dimensions divided by twice its value exceed the product size
        while (true) {
            double divisor = inSampleSize * 2.0;
            if (!(options.outWidth / divisor > productWidth && options.outHeight / divisor > productHeight)) {
                Timber.d("downsampled by: " + inSampleSize);
                return inSampleSize;
            }
            inSampleSize *= 2;
        }
    }

    /**
     * Uses the product's pixel size including wraps when both sides are positive; otherwise
     * converts width and height with DPI.
     */
    private Pair<Double, Double> getProductSize(Product product) {
        double productWidth;
        double productHeight;

        Integer pixelWidth = product.getPixelWidthWithWraps();
        Integer pixelHeight = product.getPixelHeightWithWraps();
        if (pixelWidth != null && pixelWidth > 0 && pixelHeight != null && pixelHeight > 0) {
            productWidth = pixelWidth;
            productHeight = pixelHeight;
        } else {
            productWidth = DPI * product.getWidth();
            productHeight = DPI * product.getHeight();
        }

        return new Pair<Double, Double>(productWidth, productHeight);
    }

    /**
     * Turns the product size to match the photo. A landscape photo gets the longer product side as
     * its width, and a square or portrait photo gets it as its height. For example, 1200x1800
     * against a 2000x1500 photo becomes 1800x1200.
     */
    private Pair<Double, Double> getPhotoSize(BitmapFactory.Options options, double productWidth, double productHeight) {
        double width, height;
        if (options.outWidth > options.outHeight) {
            width = Math.max(productWidth, productHeight);
            height = Math.min(productWidth, productHeight);
        } else {
            width = Math.min(productWidth, productHeight);
            height = Math.max(productWidth, productHeight);
        }

        return new Pair<Double, Double>(width, height);
    }

    /**
     * The larger ratio keeps both sides at or above the target, so the result covers the product
     * rather than fitting inside it. For example, 1800/2000 = 0.9 and 1200/1500 = 0.8 give 0.9,
     * which yields 1800x1350. A value of 1 or more leaves the bitmap unscaled.
     */
    private double getScale(double photoWidth, double photoHeight, BitmapFactory.Options options) {
        double scaleX = photoWidth / options.outWidth;
        double scaleY = photoHeight / options.outHeight;
        return Math.max(scaleX, scaleY);
    }

    /**
     * Maps only the three pure-rotation EXIF orientations to degrees; any other value, a missing
     * tag or a read failure gives 0.
     */
    private int getRotation(Photo photo) {
        int rotationRequired = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(photo.getUri().getPath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                // exif 6 - rotate 90 clockwise
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationRequired = 90;
                    break;
                // exif 3 - rotate 180 clockwise
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationRequired = 180;
                    break;
                // exif 8 - rotate 270 clockwise
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationRequired = 270;
                    break;
            }
        } catch (IOException exception) {
            Timber.e("Failed to get the photo exif " + exception);
        }

        return rotationRequired;
    }

    /**
     * Scaling is set first and rotation is posted after it, so the bitmap is scaled and then
     * rotated. When neither applies, the same bitmap instance is returned without a copy.
     */
    private Bitmap getManipulatedBitmap(Bitmap bitmap, double scale, int rotationRequired, BitmapFactory.Options options) {
        Matrix matrix = new Matrix();

        // scale if necessary
        if (scale < 1) matrix.setScale((float) scale, (float) scale);

        // rotate if necessary
        if (rotationRequired != 0) {
            matrix.postRotate(rotationRequired);
        }

        if (matrix.isIdentity()) {
            //return original bitmap if no manipulation (scale/rotate) is required
            Timber.d("Returning original bitmap");
            return bitmap;
        } else {
            // create manipulated bitmap
            Timber.d("Creating manipulated bitmap");
            // After the sampled decode, options holds the bitmap's own width and height; filtering
            // smooths the downscale.
            return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 to a new UUID-named file and emits a Photo that
     * points at it, with the bitmap's size. A failure re-runs the whole block up to five more
     * times, each time with a new file name.
     */
    private Flowable<Photo> bitmapCompressFlowable(Bitmap bitmap, Photo photo, Context context) {
        return Flowable.<Photo>create(e -> {
            long now = System.currentTimeMillis();
            String newLocalFileName = UUID.randomUUID().toString() + ".jpg";
            File manipulatedFile = new File(context.getFilesDir(), newLocalFileName);
            Timber.d("Created new file: " + manipulatedFile.getAbsolutePath());
            if (!manipulatedFile.exists()) {
                manipulatedFile.getParentFile().mkdirs();
                Timber.d("Create parent dirs: " + manipulatedFile.getAbsolutePath());
                Timber.d("File created: " + manipulatedFile.createNewFile());
            }

            ByteArrayOutputStream bos = null;
            try {
                Timber.d("Creating Stream: " + manipulatedFile.getAbsolutePath());
                bos = new ByteArrayOutputStream();
                Timber.d("Compressing Bitmap: " + manipulatedFile.getAbsolutePath());
                // Compresses into memory first, then copies the bytes to the file in one write.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);

                try (FileOutputStream fos = new FileOutputStream(manipulatedFile)) {
                    bos.writeTo(fos);
                }

                bos.flush();
                bos.close();
            } catch (IOException ex) {
                // The error is emitted and the method returns, so no Photo is built; the finally
                // block still closes the buffer.
                e.onError(ex);
                return;
            } finally {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            }

            // build Photo to return to the upload process
            Uri newUri = Uri.fromFile(manipulatedFile);
            Photo newPhoto = new Photo(photo.getId() + MANIPULATED, newUri, newUri, photo.getSourceTypeEnum());
            // Dimensions are read here, before the bitmap's pixels are freed below.
            newPhoto.setWidth(bitmap.getWidth());
            newPhoto.setHeight(bitmap.getHeight());

            // cleanup
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            Timber.d("Compressed, time taken: " + (System.currentTimeMillis() - now));
            e.onNext(newPhoto);
            e.onComplete();

        }, BackpressureStrategy.BUFFER)
                .retry(5)
                .subscribeOn(Schedulers.io());
    }
}
