/*
 * Uploads a list of photos to Amazon S3 and registers the resulting images through
 * mPrinticularService, emitting them as one array. beginImageUploadProcess first gets S3
 * credentials, which are cached in SharedPreferences until they expire. It then builds one upload
 * stream per photo, runs them in parallel and gathers the finished images into a list, which is
 * filtered and registered. Each S3 key is made from the photo's MD5 checksum and byte size, so an
 * object already stored under that key is not sent again. Each finished image is reported through
 * the callback's onProgress, and a failure through onImageFailure.
 */
package com.galvaren.printicularsdk;

import android.content.SharedPreferences;
import android.net.Uri;

import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback;
import com.galvaren.printicularsdk.api.service.AuthService;
import com.galvaren.printicularsdk.api.service.AwsUploadService;
import com.galvaren.printicularsdk.api.service.PrinticularService;
import com.galvaren.printicularsdk.api.service.RetrofitServiceGenerator;
import com.galvaren.printicularsdk.model.AwsUploadRequestData;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.json.S3Credentials;
import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor;
import com.galvaren.printicularsdk.utils.ImageValidator;
import com.galvaren.printicularsdk.utils.Md5Generator;
import com.zenvatia.photokit.models.Photo;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import moe.banana.jsonapi2.ArrayDocument;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FilenameUtils;

import retrofit2.Response;

import timber.log.Timber;

class UploadManager {
    /**
     * Each retry(RX_UPLOAD_RETRY) resubscribes a failed chain up to three more times; it is
     * applied to the existence check plus upload, to the upload alone and to registration.
     */
    private static final int RX_UPLOAD_RETRY = 3;

    private AuthService mAuthService;
    private PrinticularService mPrinticularService;
    /**
     * Sent with the S3 credential request and with image registration.
     */
    private String mDeviceId;
    /**
     * Used only when a photo carries no checksum of its own.
     */
    private Md5Generator mMd5Generator;


    UploadManager(AuthService authService, PrinticularService printicularService, String deviceId, Md5Generator md5Generator) {
        mAuthService = authService;
        mPrinticularService = printicularService;
        mDeviceId = deviceId;
        mMd5Generator = md5Generator;
    }

    /**
     * Begin image upload process and register uploaded images with Printicular
     *
     * @param sharedPreferences - {@link SharedPreferences} instance
     * @param photos            - Photos
     * @param uploadListener    - Interface providing callbacks for status of upload
     * @param useS3Accelerate   - Use Amazon S3 Transfer Acceleration
     * @return - Maybe that emits array of Images
     */
    Maybe<Image[]> beginImageUploadProcess(SharedPreferences sharedPreferences, List<Photo> photos, PrinticularUploadCallback<Image[]> uploadListener, boolean useS3Accelerate) {

        // Credentials must come first because every key and upload needs the bucket and location.
        // The one list of uploaded images leads to at most one registration result, which
        // singleElement turns into a Maybe. That Maybe is empty when no image passes validation.
        return getS3Resource(sharedPreferences).
                toFlowable()
                .concatMap(s3Credentials ->
                        getImageUploadFlowable(photos, s3Credentials, useS3Accelerate, uploadListener)
                                .toFlowable())
                .concatMapMaybe(this::registerImages)
                .singleElement()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Reuses stored credentials while they are unexpired; otherwise fetches new ones, sending the
     * stored client key as a bearer token along with the device id.
     */
    private Single<S3Credentials> getS3Resource(SharedPreferences sharedPreferences) {
        SharedPreferencesInteractor sharedPreferencesInteractor = new SharedPreferencesInteractor();
        S3Credentials s3Credentials = sharedPreferencesInteractor.readS3Credentials(sharedPreferences);

        // S3 credentials exist and haven't expired. Return
        if (s3Credentials != null && !s3Credentials.isExpired()) {
            return Single.just(s3Credentials);
        }

        String clientKey = sharedPreferencesInteractor.readClientData(sharedPreferences).getClientKey();

        // S3 credential doesn't exist or has expired. Have to fetch again
        return mAuthService.getS3Resource("Bearer " + clientKey, mDeviceId)
                .doOnSuccess(fetchedS3Credentials -> {
                    Timber.d("Successfully gathered s3Credentials");

                    // The expiry is set from the policy before saving, so that a later call's
                    // isExpired check can accept the cached copy.
                    fetchedS3Credentials.assignExpirationTimeFromPolicy();
                    sharedPreferencesInteractor.writeS3CredentialsToSharedPreferences(sharedPreferences, fetchedS3Credentials);
                })
                .doOnError(Timber::e)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Builds one upload Single per photo and collects every image that finishes into one list; an
     * empty photo list gives an empty list.
     */
    private Single<List<Image>> getImageUploadFlowable(List<Photo> photos, S3Credentials s3Credentials, boolean useS3Accelerate, PrinticularUploadCallback<Image[]> uploadListener) {
        List<Flowable<Image>> uploadImageFlowableList = new ArrayList<>();
        for (Photo photo : photos) {
            uploadImageFlowableList.add(uploadImageFlowable(photo, s3Credentials, useS3Accelerate, uploadListener).toFlowable());
        }

        // Leaves one core free when there is more than one: 8 processors give 7 parallel rails,
        // and 1 processor gives 1.
        int cpuCount = Runtime.getRuntime().availableProcessors();
        if (cpuCount > 1) cpuCount--;

        // mergeDelayError holds a failure back until the other uploads finish, so successful
        // images still reach the list. The failure then goes to onImageFailure and is replaced by
        // an empty stream, so toList completes with the images that succeeded. List order follows
        // completion, not the photo list.
        return Flowable.mergeDelayError(uploadImageFlowableList)
                .parallel(cpuCount)
                .runOn(Schedulers.io())
                .sequential()
                .doOnError(uploadListener::onImageFailure)
                .onErrorResumeNext(Flowable.empty())
                .toList();
    }

    /**
     * Fails with error 7020 when a local photo's file isn't ready. A network-only image completes
     * at once after the listener is notified, with no S3 request.
     */
    private Single<Image> uploadImageFlowable(Photo photo, S3Credentials s3Credentials, boolean useS3Accelerate, PrinticularUploadCallback<Image[]> uploadListener) {
        Image image;
        File file = null;
        boolean exists = false;
        if (photo.isLocalPhoto()) {
            if (!photo.isLocalFileReady()) {
                return Single.error(new PrinticularSdkError(7020,
                        "Photo supplied doesn't exist",
                        photo));
            }
            // if this is a local photo, the local file should be ready to be read and uploaded to AWS
            file = new File(photo.getUri().getPath());
            image = generateAwsImage(s3Credentials.getLocation(), file, photo);
        } else if (photo.isNetworkPhoto() && !photo.isLocalFileReady()) {
            // if this is a network photo and not ready for upload, there's no need to upload to aws
            image = generateNetworkImage(photo);
            exists = true;
        } else {
            // if this is a non-local photo like a server photo, the photo should usually be the local one as it should have been downloaded to local
            file = new File(Uri.parse(photo.getLocalFileUriString()).getPath());
            image = generateAwsImage(s3Credentials.getLocation(), file, photo);
        }

        if (exists) {
            Timber.i("AWS, image existed " + image.getKey());
            notifyImageUploaded(image, photo.getId(), uploadListener);
            return Single.just(image);
        }

        AwsUploadService uploadService = RetrofitServiceGenerator.createService(AwsUploadService.class, "https://localhost/");

        AwsUploadRequestData awsUploadRequestData = new AwsUploadRequestData(image, s3Credentials, file);
        // The form fields are gathered once here and reused by every retry of the upload.
        LinkedHashMap<String, RequestBody> uploadRequestData = awsUploadRequestData.gatherUploadRequestData();

        Image uploadingImage = image;
        File uploadingFile = file;

        // A successful existence check means an object already sits under this checksum-and-size
        // key, so the image is reported and returned with its external URL without sending the
        // file. Any failure resubscribes the whole chain, including the check.
        return uploadService
                .doesFileExistInS3(s3Credentials.getBucket(), image.getKey())
                .flatMap(stringResponse -> {
                    if (stringResponse.isSuccessful()) {
                        notifyImageUploaded(uploadingImage, photo.getId(), uploadListener);
                        setExternalUrlOnImage(s3Credentials, uploadingImage);
                        return Single.just(uploadingImage);
                    }

                    return uploadImage(uploadService, uploadingImage, photo, uploadListener, s3Credentials, uploadRequestData, uploadingFile, awsUploadRequestData.getContentType(), useS3Accelerate);
                })
                .retry(RX_UPLOAD_RETRY)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Sends the file as a multipart part named file under a random UUID name that keeps the source
     * extension. For example, IMG_1.png gives <uuid>.png, and a name with no dot gives <uuid>.jpg.
     */
    private Single<Image> uploadImage(AwsUploadService uploadService, Image uploadingImage, Photo uploadingPhoto, PrinticularUploadCallback<Image[]> uploadListener, S3Credentials s3Credentials, LinkedHashMap<String, RequestBody> uploadRequestData, File uploadingFile, String contentType, boolean useS3Accelerate) {
        String fileExtension = ".jpg";

        int i = uploadingFile.getName().lastIndexOf(".");
        if (i != -1) {
            fileExtension = uploadingFile.getName().substring(i);
        }
        return getUploadManager(
                useS3Accelerate,
                uploadService,
                s3Credentials,
                uploadRequestData,
                MultipartBody.Part.createFormData("file", UUID.randomUUID().toString() + fileExtension, RequestBody.create(MediaType.parse(contentType), uploadingFile)))
                .flatMap(stringResponse -> {
                    // Only a successful response yields the image. Otherwise the error body text,
                    // when present, becomes the failure message, and the failure triggers a retry.
                    if (stringResponse.isSuccessful()) {
                        notifyImageUploaded(uploadingImage, uploadingPhoto.getId(), uploadListener);
                        setExternalUrlOnImage(s3Credentials, uploadingImage);
                        return Single.just(uploadingImage);
                    }
                    if (stringResponse.errorBody() != null)
                        return Single.error(new Throwable(stringResponse.errorBody().string()));

                    return Single.error(new Throwable("Unknown error in uploading image"));

                })
                .retry(RX_UPLOAD_RETRY)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Chooses between the accelerated and the regular AwsUploadService endpoint; both take the
     * bucket, the same form fields and the file part.
     */
    private Single<Response<Image>> getUploadManager(boolean useS3Accelerate,
                                                     AwsUploadService uploadService,
                                                     S3Credentials s3Credentials,
                                                     LinkedHashMap<String, RequestBody> uploadRequestData,
                                                     MultipartBody.Part filePart) {
        if (useS3Accelerate)
            return getS3AccelerateUploadManager(uploadService, s3Credentials, uploadRequestData, filePart);
        else
            return getS3UploadManager(uploadService, s3Credentials, uploadRequestData, filePart);
    }

    private Single<Response<Image>> getS3AccelerateUploadManager(AwsUploadService uploadService,
                                                                 S3Credentials s3Credentials,
                                                                 LinkedHashMap<String, RequestBody> uploadRequestData,
                                                                 MultipartBody.Part filePart) {
        return uploadService
                .uploadToAwsUsingAccelerate(
                        s3Credentials.getBucket(),
                        uploadRequestData,
                        filePart);
    }

    private Single<Response<Image>> getS3UploadManager(AwsUploadService uploadService,
                                                       S3Credentials s3Credentials,
                                                       LinkedHashMap<String, RequestBody> uploadRequestData,
                                                       MultipartBody.Part filePart) {
        return uploadService
                .uploadToAws(
                        s3Credentials.getBucket(),
                        uploadRequestData, filePart);
    }

    /**
     * If no image survives validation, the Maybe completes empty without calling the service.
     * Otherwise all images go into one ArrayDocument, and only the first result emitted is kept.
     */
    private Maybe<Image[]> registerImages(List<Image> imageList) {
        Timber.d("Register Image List: " + imageList.size());
        List<Image> validImages = validateImages(imageList);
        if (validImages.isEmpty()) {
            return Maybe.empty();
        }
        ArrayDocument<Image> imageArrayDocument = new ArrayDocument<>();
        imageArrayDocument.addAll(validImages);

        return mPrinticularService.registerImagesRx(imageArrayDocument, mDeviceId)
                .retry(RX_UPLOAD_RETRY)
                .subscribeOn(Schedulers.io())
                .singleElement();
    }

    /**
     * Removes images in place from the given list and returns that same list, so the caller's list
     * changes too. An image stays when either its local properties or its external URL properties
     * exist.
     */
    private List<Image> validateImages(List<Image> imageList) {
        ImageValidator imageValidator = new ImageValidator();
        Iterator<Image> iterator = imageList.iterator();
        while (iterator.hasNext()) {
            Image image = iterator.next();
            if (!imageValidator.doLocalImagePropertiesExist(image) && !imageValidator.doExternalUrlPropertiesExist(image)) {
                iterator.remove();
            }
        }

        return imageList;
    }

    /**
     * Reports one finished image through onProgress, with a null first argument and the photo's
     * id.
     */
    private void notifyImageUploaded(Image uploadingImage, String photoId, PrinticularUploadCallback uploadListener) {
        uploadListener.onProgress(null, photoId, uploadingImage);
    }

    /**
     * Sets only the photo's URI as the external URL; no key, checksum or size is set.
     */
    private Image generateNetworkImage(Photo photo) {
        Image image = new Image();
        image.setExternalUrl(photo.getUri().toString());
        return image;
    }

    /**
     * Reuses the photo's checksum when it has one. A newly generated checksum is stored back on
     * the photo, so a later pass over the same photo skips hashing. The key is the credential
     * location followed by the file name, so identical content, size and extension under one
     * location map to the same key.
     */
    private Image generateAwsImage(String location, File file, Photo photo) {
        String md5Checksum = photo.getChecksum();
        if (md5Checksum == null || md5Checksum.isEmpty()) {
            // no checksum on the photo, generate one and set onto the photo object
            md5Checksum = mMd5Generator.generateMd5(file);

            if (md5Checksum != null && !md5Checksum.isEmpty()) {
                photo.setChecksum(md5Checksum);
            }
        }

        // eg file = 427e14a2f2d4719ecd14840dca5065c6-193263.jpg when [file size] = 193263
        String fileName = md5Checksum + "-" + file.length() + "." + FilenameUtils.getExtension(file.getAbsolutePath());
        Timber.i("Generated file name is: " + fileName);

        String key = location + fileName;
        Image image = new Image();
        image.setKey(key);
        image.setChecksum(md5Checksum);
        image.setBytesize(file.length());
        image.setFilename(fileName);

        return image;
    }

    private void setExternalUrlOnImage(S3Credentials s3Credentials, Image image) {
        image.setExternalUrl("https://" + s3Credentials.getBucket() + ".s3-accelerate.amazonaws.com/" + image.getKey());
    }
}
