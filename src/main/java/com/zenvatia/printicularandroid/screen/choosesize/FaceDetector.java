/*
 * Runs ML Kit face detection on an order item's original photo in the background and stores the
 * faces on the order item. It then uses those faces to decide whether a product's print area would
 * cut faces off, and to build an auto-crop translation matrix and SVG that centre the faces.
 * detectFaces decodes the local file, applies EXIF rotation and passes the bitmap to one shared
 * static detector. detectIfFacesAreCroppedOutForProduct chains a bounds check after it and caches
 * each answer per photo and product size. Running subscriptions live in a static
 * CompositeDisposable and in a map keyed by photo id, so callers can cancel them one at a time or
 * all at once.
 */
package com.zenvatia.printicularandroid.screen.choosesize;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Pair;

import androidx.exifinterface.media.ExifInterface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.FaceDetectionResult;
import com.zenvatia.printicularandroid.model.LineItem;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.screen.cropping.SvgGenerator;
import com.zenvatia.printicularandroid.util.ImageSizeCalculator;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;


import timber.log.Timber;

/**
 * Instances hold no fields of their own; the maps, counter, composite and detector are static, so
 * every instance shares and cancels the same tasks.
 */
public class FaceDetector {
    private static final String TAG = FaceDetector.class.getSimpleName();
    /**
     * In milliseconds. It applies only to the bounds stage in
     * detectIfFacesAreCroppedOutForProduct, not to detection itself.
     */
    private static final int TIMEOUT_TO_FIND_FACES = 10000;
    private static final String CROP = "Crop";
    private static final String FACE = "Face";
    private static final String BOUNDS = "Bounds";
    /**
     * ML Kit reads this as the smallest face width relative to image width, so faces narrower than
     * 30% of the photo are not reported.
     */
    private static final float MINIMUM_FACE_DETECTION_SIZE = 0.3f;

    private static final float PRODUCT_BOUNDS_FACTOR = 0.95f;
    /**
     * Used by checkBound. At 1.0 the modifier there equals the whole product dimension, so the
     * test becomes a plain edge check.
     */
    private static final double DETECTION_AREA = 1.0;

    private static final String MEMORY_TOO_LOW = "Memory is too low to complete task";

    /**
     * Not final because dismissAllDisposables swaps in a new one. A disposed CompositeDisposable
     * would immediately dispose anything added to it later.
     */
    private static CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Incremented when a detection emitter starts running. It is decremented on that task's error
     * or completion, or when a still-running task is cancelled per photo. dismissAllDisposables
     * resets it.
     */
    private static final AtomicInteger numberOfFaceDetectionTasks = new AtomicInteger();

    /**
     * Synchronized because entries are added and removed from the calling thread, computation
     * threads and ML Kit listener callbacks.
     */
    private static final Map<String, Disposable> disposableMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Entries persist across calls, so repeating a bounds check for the same photo and product
     * size answers from here without recomputing.
     */
    private static final Map<String, Boolean> boundsResultsMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Fast mode with contours, landmarks and classification off, because only the faces' bounding
     * boxes are read below.
     */
    private static final FaceDetectorOptions options = new FaceDetectorOptions.Builder()
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(MINIMUM_FACE_DETECTION_SIZE)
            .build();
    /**
     * One client built from the options above, shared by all instances and all concurrent
     * detection tasks.
     */
    private static final com.google.mlkit.vision.face.FaceDetector detector = FaceDetection.getClient(options);

    /**
     * onActionComplete runs once faces are stored, or right away if detection was already
     * attempted. onError receives a FileNotFoundException, the low-memory Throwable or the ML Kit
     * failure. The work starts on the computation scheduler.
     */
    public void detectFaces(OrderItem orderItem, Action onActionComplete, Consumer<Throwable> onError, final Context context) {

        final Disposable disposable = Flowable.<Pair<List<Face>, Double>>create(emitter -> {
            // Counted even on the early-exit path below; the matching decrement happens in the
            // completion or error callback of the subscription.
            numberOfFaceDetectionTasks.incrementAndGet();
            // Detection is attempted at most once per order item; a later call completes without
            // decoding the image again.
            if (orderItem.hasAttemptedFaceDetection()) {
                disposableMap.remove(getOrderItemKey(orderItem));
                emitter.onComplete();
                return;
            }

            Timber.d("Starting detecting face for photo: " + orderItem.getOriginalPhoto().getThumbnailUri().toString());
            // Without a ready local copy there is nothing to decode, so the else branch fails with
            // FileNotFoundException.
            if (orderItem.getOriginalPhoto().isLocalFileReady()) {
                String imagePath =  Uri.parse(orderItem.getOriginalPhoto().getLocalFileUriString()).getPath();
                if (!new File(imagePath).exists()) {
                    emitter.onError(new FileNotFoundException());
                    return;
                }
                // Fails before the full-size decode when the estimated bitmap size exceeds the
                // heap headroom or the system reports low memory.
                if(checkIfMemoryIsLow(context, orderItem.getOriginalPhoto())) {
                    emitter.onError(new Throwable(MEMORY_TOO_LOW));
                    return;
                }

                if(imagePath == null) {
                    emitter.onError(new FileNotFoundException());
                    return;
                }

                if (orderItem.getOriginalPhoto().isLocalFileReady()) {

                    // Face boxes come back in the coordinates of this rotated, full-resolution
                    // image, and autoCropFaces and the bounds check read them in that space.
                    final Matrix correctOrientationMatrix = getTransformMatrix(new ExifInterface(imagePath));
                    Bitmap bitmapOriginal = BitmapFactory.decodeFile(imagePath);
                        Bitmap correctedBitmap = Bitmap.createBitmap(bitmapOriginal, 0, 0, bitmapOriginal.getWidth(),
                                bitmapOriginal.getHeight(), correctOrientationMatrix, true);

                        // Rotation 0 because the EXIF rotation has already been applied to the
                        // bitmap's pixels.
                        InputImage image =
                                InputImage.fromBitmap(correctedBitmap, 0);
                        detector.process(image)
                                .addOnSuccessListener(
                                        faces -> {
                                            Timber.d("Completed face detecting with: " + faces.size() + " faces");

                                            // Stored on the order item, which is where
                                            // autoCropFaces and the bounds check read the faces
                                            // from.
                                            orderItem.setFaces(faces);
                                            // Frees the bitmap's pixel memory once the faces are
                                            // stored.
                                            image.getBitmapInternal().recycle();
                                            correctedBitmap.recycle();
                                            disposableMap.remove(getOrderItemKey(orderItem));
                                            // Set after the map entry is dropped, so any later
                                            // call takes the early exit at the top of the emitter.
                                            orderItem.setHasAttemptedFaceDetection(true);
                                            emitter.onComplete();
                                        })
                                .addOnFailureListener(
                                        e -> {
                                            correctedBitmap.recycle();
                                            // Also marked on failure, so a photo that fails
                                            // detection is not tried again on the next call.
                                            orderItem.setHasAttemptedFaceDetection(true);
                                            emitter.onError(e);
                                        });
                }

            } else {
                emitter.onError(new FileNotFoundException());
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.computation())
                .subscribe((Pair<List<Face>, Double> faces) -> {

                }, error -> {
                    // Each finished task is counted off once, through either this error path or
                    // the completion path below.
                    numberOfFaceDetectionTasks.decrementAndGet();
                    Timber.e("Error: " + error);
                    if (onError != null) {
                        onError.accept(error);
                    }
                }, () -> {
                    numberOfFaceDetectionTasks.decrementAndGet();
                    if (onActionComplete != null) {
                        onActionComplete.run();
                    }
                });
            // One entry per photo id; a later call for the same photo overwrites the entry stored
            // here.
            disposableMap.put(getOrderItemKey(orderItem), disposable);
            compositeDisposable.add(disposable);
    }
    /**
     * Returns an empty, false result when there are no faces, no product, or when the faces span
     * more than the product plus its wrap on either axis. Otherwise it returns a translation-only
     * matrix in product pixels and the matching SVG.
     */
    public FaceDetectionResult autoCropFaces(OrderItem orderItem, Product product) {

        if(orderItem.getFaces() == null || orderItem.getFaces().isEmpty() || product == null) {
            return new FaceDetectionResult(null, false, null, false);
        }

        int productFrameSize = product.getWrap();
        int productWidth;
        int productHeight;

        // Orients the product like the photo. For example, a 1800x1200 product on a 4000x3000
        // landscape photo gives width 1800 and height 1200; a portrait photo gives 1200x1800.
        if(orderItem.getOriginalPhoto().getWidth() >= orderItem.getOriginalPhoto().getHeight()) {
            productWidth = Math.max(product.getPixelWidth(), product.getPixelHeight());
            productHeight = Math.min(product.getPixelWidth(), product.getPixelHeight());
        } else {
            productWidth = Math.min(product.getPixelWidth(), product.getPixelHeight());
            productHeight = Math.max(product.getPixelWidth(), product.getPixelHeight());
        }

        int sourceImageWidth = Math.max(productWidth, orderItem.getPhoto().getWidth());
        int sourceImageHeight = Math.max(productHeight, orderItem.getPhoto().getHeight());

        // Starting values beyond the image plus frame, so the first face's edges replace them and
        // the loop ends with the union of all face boxes.
        double lowX = sourceImageWidth + productFrameSize;
        double lowY = sourceImageHeight + productFrameSize;

        double highX = -productFrameSize;
        double highY = -productFrameSize;

        for(Face face: orderItem.getFaces()) {
            Rect bounds = face.getBoundingBox();

            if(bounds.left < lowX) {
                lowX = bounds.left;
            }
            if(bounds.top < lowY) {
                lowY = bounds.top;
            }
            if(bounds.right > highX) {
                highX = bounds.right;
            }
            if(bounds.bottom > highY) {
                highY = bounds.bottom;
            }
        }

        double widthPhoto = orderItem.getOriginalPhoto().getWidth();
        double heightPhoto = orderItem.getOriginalPhoto().getHeight();

        // Converts original-photo pixels into product pixels. It is 0.48 for the example sizes
        // with a wrap of 60.
        double scaleRatio = getScaleRatio(orderItem, product);

        // From here on photo size and face union are in product pixels; 4000x3000 becomes
        // 1920x1440.
        widthPhoto *= scaleRatio;
        heightPhoto *= scaleRatio;
        lowX *= scaleRatio;
        lowY *= scaleRatio;
        highX *= scaleRatio;
        highY *= scaleRatio;

        // make sure not cropping out faces
        if(highX - lowX > productWidth + (productFrameSize * 2)) { // faces are spread wider than the product can show
            return new FaceDetectionResult(null, false, null, false);
        }
        // Same check vertically: the faces must fit within the product height plus the wrap above
        // and below.
        if(highY - lowY > productHeight + (productFrameSize * 2)) {
            return new FaceDetectionResult(null, false, null, false);
        }

        // Spare photo beyond the framed product on each axis, which is the largest shift that
        // keeps the photo covering the frame. In the example it is 1920-1920=0 across and
        // 1440-1320=120 down.
        double translateTillRight = widthPhoto - (productWidth + (productFrameSize * 2));
        double translateTillBottom = heightPhoto - (productHeight + (productFrameSize * 2));

        // Offset that puts the centre of the face union at the product centre. A union of
        // 960..1152 across gives 1056-900=156.
        double newXTranslation = ((lowX + highX) / 2.0) - (productWidth / 2.0);
        double newYTranslation = ((lowY + highY) / 2.0) - (productHeight / 2.0);

        // Uses the spare room when the centring offset exceeds it, and negates because the image
        // moves opposite to the offset. For X, 0<156 gives 0, and the next line turns anything
        // above -wrap into -wrap, so X ends at -60.
        newXTranslation = translateTillRight < Math.abs(newXTranslation) ? -translateTillRight : -newXTranslation;
        newXTranslation = newXTranslation > -productFrameSize ? -productFrameSize : newXTranslation;

        // Example for Y with a face union of 960..1248: the centre offset is 1104-600=504. Since
        // 120<504 it becomes -120, and -120 is already below -60, so Y stays -120.
        newYTranslation = translateTillBottom < Math.abs(newYTranslation) ? -translateTillBottom : -newYTranslation;
        newYTranslation = newYTranslation > -productFrameSize ? -productFrameSize : newYTranslation;

        // Scale stays 1 because the photo size was already multiplied by scaleRatio; only the
        // translation moves the image.
        float[] m = new float[9];
        m[Matrix.MSCALE_X] = 1; //Scale x
        m[Matrix.MSCALE_Y] = 1; //Scale y

        m[Matrix.MTRANS_X]= (float)newXTranslation;
        m[Matrix.MTRANS_Y]= (float)newYTranslation;
        Matrix matrix = new Matrix();
        matrix.setValues(m);

        SvgGenerator svgGenerator = new SvgGenerator();
        // The box starts at minus the wrap so the wrap margin on every side is visible; its size
        // is the product plus two wraps.
        SvgGenerator.ViewBox viewBox = new SvgGenerator.ViewBox();
        viewBox.setMinX(-productFrameSize);
        viewBox.setMinY(-productFrameSize);
        viewBox.setWidth(productWidth + (productFrameSize * 2));
        viewBox.setHeight(productHeight + (productFrameSize * 2));
        // The photo size is passed in scaled product pixels, matching the translation in the
        // matrix.
        String svg = svgGenerator.generateSvgForImage(viewBox, matrix, (int)widthPhoto, (int)heightPhoto);
        return new FaceDetectionResult(matrix, true, svg, true);
    }

    /**
     * Cover-fit factor from original-photo pixels to product pixels that makes the photo just
     * cover the product plus its wrap. For a 4000x3000 photo and a 1800x1200 product with a wrap
     * of 60: 4000/1920=2.083 and 3000/1320=2.273, so the result is 1/2.083=0.48.
     */
    public static double getScaleRatio(OrderItem orderItem, Product product) {
        int widthPhoto = orderItem.getOriginalPhoto().getWidth();
        int heightPhoto = orderItem.getOriginalPhoto().getHeight();
        int productWidth;
        int productHeight;
        if(widthPhoto >= heightPhoto) {
            productWidth = Math.max(product.getPixelWidth(), product.getPixelHeight());
            productHeight = Math.min(product.getPixelWidth(), product.getPixelHeight());
        } else {
            productWidth = Math.min(product.getPixelWidth(), product.getPixelHeight());
            productHeight = Math.max(product.getPixelWidth(), product.getPixelHeight());
        }
        double scaleHeight = heightPhoto / (double)(productHeight + (product.getWrap() * 2));
        double scaleWidth = widthPhoto / (double)(productWidth + (product.getWrap() * 2));
        // The side with less spare fills the frame exactly and the other side overhangs; the
        // inverse turns photo-per-product into product-per-photo.
        return 1 / Math.min(scaleWidth, scaleHeight);
    }

    /**
     * Rescales a matrix from autoCropFaces to an on-screen view. Dividing the translation by
     * scaleBothSides returns it to original-photo pixels, and multiplying by scale puts it into
     * view pixels.
     */
    public static  Matrix generateMatrixForViewSize(Matrix resultMatrix, OrderItem orderItem, Product product, int actualImageWidth, int actualImageHeight, int viewWidth, int viewHeight) {
        boolean landscapeMode = false;
        // Orientation is taken from getPhoto here, while getScaleRatio uses getOriginalPhoto.
        if(orderItem.getPhoto().getWidth() >= orderItem.getPhoto().getHeight()) {
            landscapeMode = true;
        }

        ImageSizeCalculator calculator = new ImageSizeCalculator();
        double modelWidth = calculator.calculateProductWidth(landscapeMode, product, false);
        double modelHeight = calculator.calculateProductHeight(landscapeMode, product, false);
        double updatedModelWidth = calculator.calculateProductWidth(landscapeMode, product, true);
        double updatedModelHeight = calculator.calculateProductHeight(landscapeMode, product, true);

        double scaleBothSides = getScaleRatio(orderItem, product);

        // Stretches the view size by the ratio of the two calculator results for each side before
        // dividing by the actual image size.
        float scaleForViewWidth = (float)(viewWidth * (updatedModelWidth / modelWidth) / (double) actualImageWidth);
        float scaleForViewHeight = (float)(viewHeight * (updatedModelHeight / modelHeight) / (double) actualImageHeight);

        // The larger of the two ratios, so the image covers the view on both axes.
        float scale = Math.max(scaleForViewWidth, scaleForViewHeight);

        float[] m = new float[9];
        // Starts from the result matrix's values, so any entry not overwritten below is kept.
        resultMatrix.getValues(m);

        Matrix matrix = new Matrix();
        m[Matrix.MSCALE_X] = scale;
        m[Matrix.MSCALE_Y] = scale;
        m[Matrix.MTRANS_X]= m[Matrix.MTRANS_X] * (scale / (float)scaleBothSides);
        m[Matrix.MTRANS_Y] = m[Matrix.MTRANS_Y] * (scale / (float)scaleBothSides);
        // Sets the last perspective entry to 1 so the matrix acts as a plain scale-and-translate
        // transform.
        m[Matrix.MPERSP_2] = 1;
        matrix.setValues(m);

        return matrix;
    }

    /**
     * Disposes every tracked subscription and returns how many detection tasks were counted as
     * running, resetting the count to zero.
     */
    public static int dismissAllDisposables() {
        compositeDisposable.dispose();
        compositeDisposable = new CompositeDisposable();
        return numberOfFaceDetectionTasks.getAndSet(0);
    }

    public void dismissDetectingFacesForOrderItem(OrderItem orderItem) {
        String orderItemKey = getOrderItemKey(orderItem);
        Disposable disposable = disposableMap.get(orderItemKey);
        if(disposable != null) {
            // CompositeDisposable.remove also disposes the removed item, which cancels the task, so
            // a task still running is counted off here: its callbacks no longer run.
            if (!disposable.isDisposed()) numberOfFaceDetectionTasks.decrementAndGet();
            compositeDisposable.remove(disposable);
            disposableMap.remove(orderItemKey);
        }
    }

    /**
     * No counter change here because the bounds stage never touches numberOfFaceDetectionTasks.
     */
    public void dismissDetectingFacesForOrderItemAndProduct(OrderItem orderItem, Product product) {
        String orderItemKey = getProductKey(orderItem, product);
        Disposable disposable = disposableMap.get(orderItemKey);
        if (disposable != null) {
            compositeDisposable.remove(disposable);
            disposableMap.remove(orderItemKey);
        }
    }

    /**
     * Disposes and drops the entry stored under the crop key for this photo and line item; does
     * nothing if no entry exists.
     */
    public void dismissAutoCropDisposable(OrderItem orderItem, LineItem lineItem) {
        String lineItemKey = getLineItemKey(orderItem, lineItem);
        Disposable disposable = disposableMap.get(lineItemKey);
        if(disposable != null) {
            compositeDisposable.remove(disposable);
            disposableMap.remove(lineItemKey);
        }
    }

    /**
     * Bounds work starts only after detectFaces completes, and a detection error goes straight to
     * onError. onNext gets true when a face would be cut off. After ten seconds without an answer,
     * onNext gets false instead.
     */
    public void detectIfFacesAreCroppedOutForProduct(final Context context, final OrderItem orderItem, Product product, Consumer<Boolean> onNext, Consumer<Throwable> onError, Action onComplete) {

            detectFaces(orderItem, () -> {

                final String productKey = getProductKey(orderItem, product);
                Disposable disposable = Flowable.<Boolean>create(emitter -> {

                    Timber.d("Starting detecting bounds for product: " + product.getName() + " on photo: " + orderItem.getOriginalPhoto().getUri().toString());

                    // A cached answer for this photo and product size is returned without
                    // recomputing.
                    if(boundsResultsMap.containsKey(productKey) && boundsResultsMap.get(productKey) != null) {
                        disposableMap.remove(productKey);
                        emitter.onNext(boundsResultsMap.get(productKey));
                        emitter.onComplete();
                        return;
                    }

                    final Photo photo = orderItem.getOriginalPhoto();
                    final int photoWidth = photo.getWidth();
                    final int photoHeight = photo.getHeight();

                    int productWidth;
                    int productHeight;

                    if(orderItem.getOriginalPhoto().getWidth() >= orderItem.getOriginalPhoto().getHeight()) {
                        productWidth = Math.max(product.getPixelWidth(), product.getPixelHeight());
                        productHeight = Math.min(product.getPixelWidth(), product.getPixelHeight());
                    } else {
                        productWidth = Math.min(product.getPixelWidth(), product.getPixelHeight());
                        productHeight = Math.max(product.getPixelWidth(), product.getPixelHeight());
                    }

                    // Adds the wrap on both sides so the bounds check covers the full framed area.
                    productWidth += (product.getWrap() * 2);
                    productHeight += (product.getWrap() * 2);

                    // Photo pixels per framed-product pixel under cover fit. For a 4000x3000 photo
                    // and a 1920x1320 frame it is min(2.083, 2.273)=2.083.
                    double photoProductRatio = Math.min((double) photoWidth / productWidth, (double) photoHeight / productHeight);

                    // Without faces nothing can be cut off, so the answer is false and is not
                    // cached.
                    if(orderItem.getFaces() == null || orderItem.getFaces().isEmpty()) {
                        emitter.onNext(false);
                        emitter.onComplete();
                        disposableMap.remove(productKey);
                        return;
                    }

                    boolean detectedFaceOutsideBounds = detectIfFacesAreWithinBounds(orderItem.getFaces(), photo, productWidth, productHeight, photoProductRatio);

                    Timber.d("Result for Product: " + product.getName() + " on photo: " + orderItem.getOriginalPhoto().getUri().toString()  + " facesCroppedOut: " + detectedFaceOutsideBounds);

                    // Only computed answers are cached; the no-face and timeout results are not.
                    boundsResultsMap.put(productKey, detectedFaceOutsideBounds);
                    disposableMap.remove(productKey);
                    emitter.onNext(detectedFaceOutsideBounds);
                    emitter.onComplete();

                }, BackpressureStrategy.BUFFER)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.computation())
                        .doOnCancel(() -> {
                            Timber.d("Cancelling task: " + productKey);
                            disposableMap.remove(productKey);
                        })
                        .timeout(TIMEOUT_TO_FIND_FACES, TimeUnit.MILLISECONDS, Flowable.defer(() -> { // if we haven't finished calculating the bounds in 10 seconds just return false.
                            // Drops the map entry so a timed-out task no longer counts as running
                            // for this product key.
                            disposableMap.remove(productKey);
                            return Flowable.just(false).observeOn(AndroidSchedulers.mainThread());
                        }))
                        .subscribe(onNext, onError, onComplete);



                // Keyed by photo id and product width and height, so cancellation and caching
                // share the same key.
                disposableMap.put(productKey, disposable);
                compositeDisposable.add(disposable);

            }, onError, context);
    }

    /**
     * Returns true as soon as one face breaches the frame; later faces are not checked.
     */
    private boolean detectIfFacesAreWithinBounds(List<Face> faces, Photo photo, int productWidth, int productHeight, double photoProductRatio) {

        // Half of how far the scaled photo overhangs the frame, as a value of zero or below,
        // marking where the centred frame begins. In the example, 3000/2.083=1440 and
        // 1320-1440=-120, giving a vertical offset of -60 and a horizontal offset of 0.
        final float productViewFrameHorizontalOffset = (float) Math.min(productWidth - (photo.getWidth() / photoProductRatio), 0) / 2;
        final float productViewFrameVerticalOffset = (float) Math.min(productHeight - (photo.getHeight() / photoProductRatio), 0) / 2;

        boolean detectedFaceOutsideBounds = false;

        for (int i = 0; i < faces.size(); i++) {

            if(detectBreachInBounds(productWidth, productHeight, productViewFrameHorizontalOffset, productViewFrameVerticalOffset, (float) photoProductRatio, faces.get(i))) {

                detectedFaceOutsideBounds = true;
                break;
            }
        }

        return detectedFaceOutsideBounds;
    }

    private boolean detectBreachInBounds(int productWidth, int productHeight, float productViewFrameHorizontalOffset, float productViewFrameVerticalOffset, float photoProductRatio, Face face) {


        // Maps the face box from photo pixels into framed-product pixels by dividing by the same
        // cover-fit ratio.
        float xFinal = face.getBoundingBox().left / photoProductRatio;
        float yFinal = face.getBoundingBox().top / photoProductRatio;
        float wFinal = face.getBoundingBox().width() / photoProductRatio;
        float hFinal = face.getBoundingBox().height() / photoProductRatio;


        // Positions and sizes are truncated to whole pixels before each axis is tested.
        boolean widthBreachedBounds = checkBound(productWidth, (int)xFinal, (int)wFinal, productViewFrameHorizontalOffset);
        boolean heightBreachedBounds = checkBound(productHeight, (int)yFinal, (int)hFinal, productViewFrameVerticalOffset);

        return widthBreachedBounds || heightBreachedBounds;
    }

    /**
     * Returns false when no ActivityManager is available. Headroom is the maximum heap minus what
     * is in use. A 4000x3000 photo needs an estimated 12,000,000 x 32 = 384,000,000 bytes.
     */
    private boolean checkIfMemoryIsLow(Context context, Photo photo) {
        boolean lowMemory = false;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // estimated memory needed for the decoded image
        long requiredMemory = photo.getHeight() * photo.getWidth() * 8L * 4L;

        if(activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            long availMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            if(memoryInfo.lowMemory || availMem < requiredMemory) {
                lowMemory = true;
            }
        }
        return lowMemory;
    }

    private static String getOrderItemKey(OrderItem orderItem) {
        return FACE + orderItem.getOriginalPhoto().getId();
    }

    private static String getLineItemKey(OrderItem orderItem, LineItem lineItem) {
        return CROP + orderItem.getOriginalPhoto().getId() + lineItem.hashCode();
    }

    /**
     * Uses product width and height rather than identity, so products of the same size share one
     * cached bounds answer.
     */
    private String getProductKey(OrderItem orderItem, Product product) {
        return BOUNDS + orderItem.getOriginalPhoto().getId() + "|" + product.getWidth() + "," + product.getHeight();
    }

    /**
     * Only the three pure rotations are handled; undefined, normal and mirrored orientations all
     * produce the identity matrix.
     */
    private Matrix getTransformMatrix(final ExifInterface exif) {
        Matrix matrix = new Matrix();
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270F);
                break;
            default:
                break;
        }
        return matrix;
    }

    /**
     * With DETECTION_AREA at 1.0 the modifier equals productDimension. So minimum holds when the
     * face start plus offset is at or before 0, maximum holds when the face end plus offset
     * reaches productDimension, and either means a breach. For example, with height 1320 and
     * offset -60, a face at 1250 with height 100 ends at 1290 and does not breach.
     */
    private boolean checkBound(int productDimension, int faceDimension, int faceSize, float multiplePhotosOffset) {
        int modifier = (int) (productDimension * DETECTION_AREA);

        boolean minimum = faceDimension + multiplePhotosOffset <= productDimension - modifier;
        boolean maximum = faceDimension + faceSize + multiplePhotosOffset >= modifier;
        return minimum || maximum;
    }
}
