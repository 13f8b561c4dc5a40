/*
 * Provides Google Photos as a photo source built on the Photos Picker flow. createSession opens a
 * picker session, getPickerStatus polls it for whether items were picked, and loadAlbums and
 * loadPhotos then expose the picked images as one album, fetched page by page and merged into any
 * photos it already holds. Every network call first runs silentLogin, which signs in quietly (or
 * prompts, given an Activity), then reuses a cached OAuth token or fetches a new scoped one. The
 * token lives in encrypted preferences and its expiry in plain preferences. The session IDs are
 * static and so shared by all instances; the poll and loading flags belong to each instance.
 */
package com.zenvatia.photokit.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.zenvatia.photokit.SourceTypeEnum;
import com.galvaren.core.models.Uploadable;
import com.zenvatia.photokit.PhotoKit;
import com.zenvatia.photokit.R;
import com.zenvatia.photokit.extensions.StringExtensionsKt;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.GooglePhoto;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;
import com.zenvatia.photokit.models.googlephotos.MediaFile;
import com.zenvatia.photokit.models.googlephotos.MediaFileMetaData;
import com.zenvatia.photokit.models.googlephotos.MediaItem;
import com.zenvatia.photokit.models.googlephotos.MediaMetadata;
import com.zenvatia.photokit.models.googlephotos.PhotoInfo;
import com.zenvatia.photokit.models.googlephotos.PickedMediaItem;
import com.zenvatia.photokit.models.googlephotos.PickerMediaItemListResult;
import com.zenvatia.photokit.models.googlephotos.PrintMetadata;
import com.zenvatia.photokit.models.googlephotos.QualityScore;
import com.zenvatia.photokit.network.GooglePhotoPickerApiService;
import com.zenvatia.photokit.network.GooglePhotosApiService;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rx_activity_result2.RxActivityResult;

public class GooglePhotosSource extends PhotoSource {
    /**
     * getScope requests these scopes instead of SCOPE when PhotoKit.enableGooglePhotoPartnerAPI is
     * set. The chosen value feeds both the sign-in options and the token request.
     */
    private static final String SCOPE_WITH_PARTNER_API = "https://www.googleapis.com/auth/photoslibrary.readonly https://www.googleapis.com/auth/photoslibrary.search";
    private static final String SCOPE = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly";

    private static final String GOOGLE_ALBUM_ALL_ID = "google.all";
    public static final String GOOGLE_ALBUM_SEARCH_ID = "google.search";
    public static final String GOOGLE_ALBUM_PHOTOPICKER_ID = "google.photopicker";
    /**
     * Prefixed to each Google media ID to form a Photo ID. renewPhoto strips it again by length,
     * so the ID of every GOOGLE photo passed there must start with it.
     */
    private static final String GOOGLE_ID_PREFIX = "google_";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes. It serves as the token lifetime, the
     * album lifetime and the photo URL lifetime.
     */
    private static final long EXPIRATION_TIME = 30 * 60 * 1000;
    /**
     * Caps the parallel requests in renewGooglePhotos. It also sets the size of the lists that
     * renewGooglePhotos emits.
     */
    private static final int MAX_CONCURRENCY = 4;
    /**
     * Number of picked items requested per page of the media list.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    private static final boolean ENABLE_SEARCH = false;

    private String getScope() {
        return PhotoKit.enableGooglePhotoPartnerAPI ? SCOPE_WITH_PARTNER_API : SCOPE;
    }

    /**
     * Set by createSession and read by loadPhotos and getPickerAlbumPhotos. Because it is static,
     * a session created through one instance is seen by all of them.
     */
    private static String photoPickerSessionId;
    /**
     * Holds the session whose items were last merged into the album. loadPhotos compares it with
     * photoPickerSessionId to decide whether cached photos can be reused.
     */
    private static String previousPhotoPickerSessionId;
    /**
     * Set from the latest poll result. Once it is true, loadAlbums offers only the picker album,
     * and loadPhotos fetches even without a session ID.
     */
    private boolean isPollSessionCompleted = false;
    private boolean isLoadingMediaListCompleted = false;

    public Observable<String[]> createSession(Activity context) {
        GooglePhotoPickerApiService googleApi = GooglePhotoPickerApiService.retrofit.create(GooglePhotoPickerApiService.class);
        // Signs in first, then creates the session on an IO thread and delivers the result on the
        // main thread. The session ID is stored in the static field before anything is emitted.
        return silentLogin(context)
                .flatMap(token -> googleApi.createSession(token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()))
                .map(session -> {
                    photoPickerSessionId = session.getId();
                    // Emits a two-element array: index 0 is the picker URI to open, and index 1 is
                    // the session ID to pass to getPickerStatus.
                    return new String[]{session.getPickerUri(), session.getId()};
                })
                .toObservable();
    }

    public Observable<Boolean> getPickerStatus(Context context, String sessionId) {
        GooglePhotoPickerApiService googleApi = GooglePhotoPickerApiService.retrofit.create(GooglePhotoPickerApiService.class);
        return silentLogin(context)
                .flatMap(token -> googleApi.pollSession(token, sessionId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()))
                .map(session -> isPollSessionCompleted = session.getMediaItemsSet())
                .toObservable();
    }

    /**
     * Get the source type of Google
     *
     * @return source type
     */
    @Override
    public SourceTypeEnum getSourceType() {
        return SourceTypeEnum.GOOGLE;
    }

    @Override
    public boolean isLoggedIn(Context context) {
        // Only checks that a non-empty token is stored and ignores its expiry, which
        // isTokenExpired reports. getToken may also migrate a plain-stored token here.
        String token = getToken(context);
        return token != null && !"".equals(token);
    }

    @Override
    public Observable<List<Album>> loadAlbums(Context context) {
        // The list defaults to the "all" album. After a poll reports items set, that album is
        // replaced by the single picker album.
        List<Album> albums = new ArrayList<>();
        albums.add(new PhotoAlbum(GOOGLE_ALBUM_ALL_ID, context.getString(R.string.album_name_all)));
        if(isPollSessionCompleted) {
            albums.clear();
            albums.add(new PhotoAlbum(GOOGLE_ALBUM_PHOTOPICKER_ID, "PhotoPicker"));
        }

        // The albums are emitted only after silentLogin succeeds, so a failed sign-in fails this
        // stream, and an expired token is refreshed first.
        return silentLogin(context)
                .map(token -> albums)
                .toObservable();
    }

    @Override
    public Completable login(Activity context) {
        // Completes at once, because sign-in happens lazily inside silentLogin on the first call
        // that needs a token.
        return Completable.complete();
    }

    @Override
    public Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album) {
        List<Photo> photos = new ArrayList<>();

        // Extends the album's validity to 30 minutes from now, whichever branch runs below.
        album.setExpirationTimestamp(System.currentTimeMillis() + EXPIRATION_TIME);
        // Cache branch: the session matches the last merge and the album already has photos, so
        // nothing is fetched. This also holds when both IDs are null. Every photo in the album
        // must be a GooglePhoto, or the casts throw ClassCastException.
        if(Objects.equals(photoPickerSessionId, previousPhotoPickerSessionId)
                && album.getInternalPhotos() != null) {
            for(Photo photo: album.getInternalPhotos()) {
                ((GooglePhoto)photo).setNew(false);
            }
            return Observable.just(album.getInternalPhotos());
        } else if (isPollSessionCompleted || photoPickerSessionId != null) {
            GooglePhotoPickerApiService googleApi = GooglePhotoPickerApiService.retrofit.create(GooglePhotoPickerApiService.class);
            // Computed once, before the concatMap rewrites previousPhotoPickerSessionId, so it
            // keeps the same value for every page.
            boolean isNewSession = !Objects.equals(photoPickerSessionId, previousPhotoPickerSessionId);
            return silentLogin(context)
                    .flatMapObservable(token -> getPickerAlbumPhotos(googleApi, photos, token, null))
                    .concatMap(pickerMediaItemListResult -> {
                        // This runs once per fetched page, and photos already holds every page
                        // fetched so far. The flag turns true once the last page of a session
                        // not merged before is in. After the first page, previous equals current.
                        isLoadingMediaListCompleted = isNewSession && pickerMediaItemListResult.getNextPageToken() == null;
                        previousPhotoPickerSessionId = photoPickerSessionId;
                        List<Photo> oldPhotos = album.getInternalPhotos();
                        if(oldPhotos == null) {
                            // A fresh list is used when the album has none; otherwise the album's
                            // own list is changed in place.
                            oldPhotos = new ArrayList<>();
                        }
                        // Merges by ID. Old photos are marked not new and fetched ones new. A
                        // fetched photo whose ID is already present takes the old local file URI
                        // and replaces the old entry, so IDs never repeat. Example: album [A, B]
                        // and fetched [B', C] give [A, B', C], with B' carrying B's local file.
                        Map<String, Photo> map = new HashMap<>();
                        for(Photo oldPhoto: oldPhotos) {
                            ((GooglePhoto)oldPhoto).setNew(false);
                            map.put(oldPhoto.getId(), oldPhoto);
                        }
                        for(Photo photo: photos) {
                            ((GooglePhoto)photo).setNew(true);
                            if(map.containsKey(photo.getId())) {
                                Photo oldPhoto = map.get(photo.getId());
                                photo.setLocalFileUriString(oldPhoto.getLocalFileUriString());
                                oldPhotos.remove(oldPhoto);
                            }
                        }
                        oldPhotos.addAll(photos);
                        album.setInternalPhotos(oldPhotos);
                        return Observable.just(album.getInternalPhotos());
                    });
        }
        // With neither a reusable cache nor a session, emits an empty list without signing in.
        return Observable.just(photos);
    }

    private Observable<PickerMediaItemListResult> getPickerAlbumPhotos(
            GooglePhotoPickerApiService googlePhotoPickerApiService,
            List<Photo> photos,
            String token,
            String nextPageToken
    ) {
        // Fetches one page and appends its picked images to photos before emitting it. When a
        // next-page token is present, the next request is chained with concatWith, so pages arrive
        // in order and the stream completes after the page without a token. For example, with
        // three pages, page 1, page 2 and page 3 are emitted in that order, and photos grows after
        // each one.
        return googlePhotoPickerApiService
                .getMediaList(token, photoPickerSessionId, DEFAULT_PAGE_SIZE, nextPageToken)
                .subscribeOn(Schedulers.io())
                .toObservable()
                .concatMap(mediaItemListResult -> {
                    photos.addAll(consumePickerMediaItem(mediaItemListResult.getPickedMediaItems(), token));
                    if (mediaItemListResult.getNextPageToken() == null) {
                        return Observable.just(mediaItemListResult);
                    } else {
                        return Observable.just(mediaItemListResult).concatWith(
                                getPickerAlbumPhotos(googlePhotoPickerApiService, photos,token, mediaItemListResult.getNextPageToken()));
                    }
                });
    }

    private List<Photo> consumePickerMediaItem(
            List<PickedMediaItem> pickedMediaItems,
            String token
    ) {
        List<Photo> consumedPhotos = new ArrayList<>();
        // A null or empty page yields an empty list.
        if (pickedMediaItems == null || pickedMediaItems.isEmpty()) {
            return consumedPhotos;
        }

        for (PickedMediaItem media : pickedMediaItems) {
            String mimeType = media.getMediaFile().getMimeType();
            // Keeps only types that contain "image" and that the extension does not flag as
            // unsupported. For example, "video/mp4" is dropped.
            if (isImage(mimeType) && !StringExtensionsKt.isUnsupportedMimeType(mimeType)) {
                consumedPhotos.add(generatePickedPhoto(media, token));
            }
        }
        return consumedPhotos;
    }

    private boolean isImage(String mimeType) {
        // Matches on a substring, so "image/heic" passes at this step; a null type counts as not
        // an image.
        return mimeType != null && mimeType.contains("image");
    }

    private Photo generatePickedPhoto(PickedMediaItem mediaItem, String token) {
        MediaFile mediaFile = mediaItem.getMediaFile();
        // Both URLs carry the current access token in the query string, unlike the URLs built by
        // generatePhoto. The w500-h500 suffix forms the download URL and d forms the view URL.
        String downloadUrl = mediaFile.getBaseUrl() + "=w500-h500?access_token=" + token;
        String viewUrl = mediaFile.getBaseUrl() + "=d?access_token=" + token;
        String id = GOOGLE_ID_PREFIX + mediaItem.getId();
        GooglePhoto photo = new GooglePhoto(
                id,
                Uri.parse(viewUrl),
                Uri.parse(downloadUrl),
                SourceTypeEnum.GOOGLE, QualityScore.SCORE_UNSPECIFIED, mediaFile.getMimeType());
        MediaFileMetaData mediaFileMetadata = mediaFile.getMediaFileMetadata();
        photo.setWidth(mediaFileMetadata.getWidth());
        photo.setHeight(mediaFileMetadata.getHeight());
        photo.setDate(mediaItem.getCreateTime());
        photo.setName(mediaFile.getFilename());
        photo.setExpirationTimestamp(System.currentTimeMillis() + EXPIRATION_TIME);

        return photo;
    }

    /**
     * Reads the expiry that saveToken stored next to the token.
     */
    public boolean isTokenExpired(Context context) {
        long expirationTimestamp = getTokenExpirationTimestamp(context);
        // Zero means no expiry is stored (none saved yet, or the token was removed), so the token
        // counts as expired.
        return (expirationTimestamp == 0) || (System.currentTimeMillis() > expirationTimestamp);
    }

    public Observable<List<Uploadable>> renewGooglePhotos(List<Uploadable> photos, Context context) {
        // Gets a token, then requests fresh metadata for each GOOGLE-sourced item, with at most
        // four requests in flight. Items from other sources are skipped. Results arrive in
        // completion order, not input order, and are converted with generatePhoto.
        return silentLogin(context)
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(token -> {
                    //Filter out photos that are not Google
                    List<Observable<MediaItem>> renewPhotoRequests = new ArrayList<>();

                    for (Uploadable photo : photos) {
                        if (photo.getSourceType() != SourceTypeEnum.GOOGLE) {
                            continue;
                        }
                        renewPhotoRequests.add(renewPhoto(photo, token));
                    }

                    // With no Google items this completes without emitting, so the caller receives
                    // no list at all rather than an empty one.
                    if (renewPhotoRequests.isEmpty()) {
                        return Observable.empty();
                    }

                    return Observable.merge(renewPhotoRequests, MAX_CONCURRENCY)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                })
                .buffer(MAX_CONCURRENCY)
                .flatMap(googlePhotos -> {
                    List<Photo> photosToReturn = new ArrayList<>();
                    for (MediaItem googlePhoto : googlePhotos) {
                        photosToReturn.add(generatePhoto(googlePhoto));
                    }
                    // An unchecked double cast passes the same list on as List<Uploadable>.
                    return Observable.just((List<Uploadable>) (List<?>) photosToReturn);
                });
    }

    private Observable<MediaItem> renewPhoto(Uploadable photo, String token) {
        // Strips the prefix by length without checking it: "google_abc" becomes "abc". An ID
        // shorter than the prefix throws StringIndexOutOfBoundsException.
        String googleId = photo.getId().substring(GOOGLE_ID_PREFIX.length());
        return GooglePhotosApiService.retrofit
                .create(GooglePhotosApiService.class)
                .getPhoto(googleId, token)
                .toObservable();
    }

    private Photo generatePhoto(MediaItem mediaItem) {
        // Builds the photo from a library MediaItem. Unlike generatePickedPhoto, these URLs carry
        // no token, the name comes from the description, and the date comes from the metadata.
        String downloadUrl = mediaItem.getBaseUrl() + "=w500-h500";
        String viewUrl = mediaItem.getBaseUrl() + "=d";
        String id = GOOGLE_ID_PREFIX + mediaItem.getId();

        GooglePhoto photo = new GooglePhoto(
                id,
                Uri.parse(viewUrl),
                Uri.parse(downloadUrl),
                SourceTypeEnum.GOOGLE, QualityScore.SCORE_UNSPECIFIED, mediaItem.getMimeType());

        MediaMetadata mediaMetadata = mediaItem.getMediaMetadata();
        photo.setWidth(mediaMetadata.getWidth());
        photo.setHeight(mediaMetadata.getHeight());
        photo.setDate(mediaMetadata.getCreationTime());
        photo.setName(mediaItem.getDescription());
        photo.setExpirationTimestamp(System.currentTimeMillis() + EXPIRATION_TIME);


        PhotoInfo photoInfo = mediaMetadata.getPhotoInfo();
        // A print quality score is copied only when both photoInfo and its printMetadata are
        // present; otherwise the photo keeps QualityScore.SCORE_UNSPECIFIED from its constructor.
        if (photoInfo != null) {
            PrintMetadata printMetadata = photoInfo.getPrintMetadata();
            if (printMetadata != null) {
                photo.setPrintScore(printMetadata.getQualityScore());
            }
        }
        return photo;
    }

    @Override
    public void logOut(Context context) {
        // Clears the stored token first, which also zeroes its expiry, then signs out and revokes
        // access. The tasks from those two calls are not awaited.
        removeToken(context);
        GoogleSignInClient mGoogleSignInClient = getGoogleSignInClient(context);
        mGoogleSignInClient.signOut();
        mGoogleSignInClient.revokeAccess();
    }

    private Single<String> silentLogin(Context context) {
        // Tries a silent sign-in and passes the completed task on to getTokenFromTask, which turns
        // it into a token.
        return Single.<Task<GoogleSignInAccount>>create(singleEmitter -> {
            //Get sign in client
            GoogleSignInClient mGoogleSignInClient = getGoogleSignInClient(context);

            //Silent sign in and get account
            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
            task.addOnCompleteListener(task1 -> {
                try {
                    task1.getResult(ApiException.class);
                    // task1 and task are the same completed task, so either carries the signed-in
                    // account.
                    singleEmitter.onSuccess(task);
                } catch (ApiException error) {
                    //Prompt user to sign in
                    if (context instanceof Activity && error.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        RxActivityResult.on((Activity) context).startIntent(signInIntent).subscribe(activityResult -> {
                            if (activityResult.resultCode() == Activity.RESULT_OK) {
                                Task<GoogleSignInAccount> getTask = GoogleSignIn.getSignedInAccountFromIntent(activityResult.data());
                                singleEmitter.onSuccess(getTask);
                            } else {
                                singleEmitter.onError(new Throwable("Login cancelled"));
                            }
                        });
                    } else {
                        singleEmitter.onError(error);
                    }
                }
            });
        }).flatMap(task -> getTokenFromTask(context, task));
    }

    private Single<String> getTokenFromTask(Context context, Task<GoogleSignInAccount> task) {
        return Single.<String>create(singleEmitter -> {
            String token = getToken(context);
            long expirationTimestamp = getTokenExpirationTimestamp(context);
            /* Get token from Google with a scoped intent */
            if ((System.currentTimeMillis() >= expirationTimestamp) || token == null) {
                // getResult rethrows a failed sign-in as ApiException, and Single.create forwards
                // it to onError.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null && account.getAccount() != null) {
                    if (token != null) {
                        // Removes the old token from Google's cache so that getToken returns a new
                        // one rather than the stale one.
                        GoogleAuthUtil.clearToken(context, token);
                    }
                    // GoogleAuthUtil.getToken blocks on the network, which is why this Single
                    // subscribes on the IO scheduler. Saving the new token restamps its expiry.
                    String scopedToken = GoogleAuthUtil.getToken(context, account.getAccount(), "oauth2:" + getScope());
                    saveToken(context, scopedToken);
                    singleEmitter.onSuccess(scopedToken);
                } else {
                    singleEmitter.onError(new Throwable("Account is null, failed to get token"));
                }
            } else {
                singleEmitter.onSuccess(token);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private GoogleSignInClient getGoogleSignInClient(Context context) {
        // Requests email and the same scope used for tokens, so the sign-in consent covers the
        // later token request.
        Scope scope = new Scope(getScope());

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(scope)
                .build();

        return GoogleSignIn.getClient(context, options);
    }

    private void saveToken(Context context, String token) {
        // The token goes to encrypted preferences and the expiry to plain preferences. Every save
        // restamps the expiry to now plus 30 minutes; saving null resets it to 0 (expired).
        saveEncryptedToken(context, token);

        SharedPreferences preferences = context.getSharedPreferences("com.zenvatia.photokit:shared.preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("com.zenvatia.photokit:shared.preferences:google_expiration_timestamp", token == null ? 0 : System.currentTimeMillis() + EXPIRATION_TIME);
        editor.apply();
    }

    private long getTokenExpirationTimestamp(Context context) {
        return context.getSharedPreferences("com.zenvatia.photokit:shared.preferences", Context.MODE_PRIVATE)
                .getLong("com.zenvatia.photokit:shared.preferences:google_expiration_timestamp", 0);
    }

    private void removeToken(Context context) {
        saveToken(context, null);
    }

    private String getToken(Context context) {
        // Reads the encrypted store first. If it holds nothing, a token left in plain preferences
        // is copied into the encrypted store and the plain copy is erased, since putting null
        // removes the key.
        String token = getEncryptedToken(context);
        if (token == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.zenvatia.photokit:shared.preferences", Context.MODE_PRIVATE);
            token = sharedPreferences.getString("com.zenvatia.photokit:shared.preferences:google", null);
            if (token != null) {
                saveEncryptedToken(context, token);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.zenvatia.photokit:shared.preferences:google", null);
                editor.apply();
            }
        }
        return token;
    }

    private String getEncryptedToken(Context context) {
        SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("com.zenvatia.photokit:shared.preferences:google", null);
        }
        return null;
    }

    private void saveEncryptedToken(Context context, String token) {
        SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.zenvatia.photokit:shared.preferences:google", token);
            editor.apply();
        }
    }

    private SharedPreferences getEncryptedSharedPreferences(Context context) {
        // Builds the master key and opens the encrypted file on every call. Any failure is printed
        // and becomes null, which callers treat as no store: reads return null and writes do
        // nothing.
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    context,
                    "com.zenvatia.photokit:shared.preferences.encrypted",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void resetPickerSession() {
        // With both IDs null, the next loadPhotos reuses any photos the album already holds.
        // Without such photos, it fetches only if the poll flag is still set.
        photoPickerSessionId = null;
        previousPhotoPickerSessionId = null;
    }

    public boolean isLoadingMediaListCompleted() {
        // Becomes true once the last page of a new session is merged, and is rewritten on each
        // fetched page. Cached loads leave it as it is, so callers may reset it with
        // setLoadingMediaListCompleted.
        return isLoadingMediaListCompleted;
    }

    public void setLoadingMediaListCompleted(boolean loadingMediaListCompleted) {
        isLoadingMediaListCompleted = loadingMediaListCompleted;
    }
}
