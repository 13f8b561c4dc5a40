/*
 * Connects the photo kit to Instagram's Graph API. Login shows a web login dialog whose token is
 * kept in private SharedPreferences, and that stored token is what isLoggedIn checks and
 * loadPhotos sends. loadAlbums offers one fixed album. loadPhotos walks the user's media pages
 * through getImages, which follows next-page URLs and then expands each carousel post into its
 * children, collecting everything into one shared list. consumeMedia turns each page into Photo
 * objects tagged with their media type, so carousels can be told apart. An OAuth token error while
 * loading clears the stored token, so a later isLoggedIn returns false.
 */
package com.zenvatia.photokit.source;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenvatia.photokit.R;
import com.zenvatia.photokit.SourceTypeEnum;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;
import com.zenvatia.photokit.models.instagram.InstagramImage;
import com.zenvatia.photokit.models.instagram.InstagramImageCollection;
import com.zenvatia.photokit.network.InstagramApiService;
import com.zenvatia.photokit.util.InstagramLoginDialog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class InstagramSource extends PhotoSource {

    /**
     * Media type that marks a carousel post. consumeMedia stores the type as the photo's name, and
     * getImages matches this string to find posts whose children must be fetched.
     */
    private static final String CAROUSEL_ALBUM = "CAROUSEL_ALBUM";
    private static final String INSTAGRAM_ID_PREFIX = "instagram_";

    @Override
    public SourceTypeEnum getSourceType() {
        return SourceTypeEnum.INSTAGRAM;
    }

    @Override
    public Completable login(final Activity activity) {

        // These are read when login is called, not when the Completable is subscribed, so the
        // activity must be usable at call time.
        final String clientId = activity.getString(R.string.instagram_client_id);
        final String redirectUri = activity.getString(R.string.instagram_redirect_uri);
        final String secret = activity.getString(R.string.instagram_secret);

        // The dialog completes the stream after saving the token. It fails the stream on an error,
        // or on cancel with the message "login_dialog_dismissed".
        return Completable.create(e -> {
            InstagramLoginDialog loginDialog = new InstagramLoginDialog(
                    activity,
                    "https://api.instagram.com/oauth/authorize",
                    clientId,
                    secret,
                    redirectUri,
                    new InstagramLoginDialog.OnSourceCodeRetrievalListener() {

                        @Override
                        public void onSuccess(String token) {
                            Log.d("Instagram Source", "login onSuccess");
                            saveToken(activity, token);
                            e.onComplete();
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("Instagram Source", error);
                            // The outer message is fixed to "access_denied", while the dialog's
                            // own text is kept as the cause.
                            e.onError(new Throwable("access_denied", new Throwable(error)));
                        }
                    });
            loginDialog.setOnCancelListener(dialog -> {
                e.onError(new Throwable("login_dialog_dismissed"));
            });
            loginDialog.show();
        });
    }

    @Override
    public void logOut(Context context) {
        removeToken(context);
    }

    @Override
    public boolean isLoggedIn(Context context) {
        String token = getToken(context);
        // Counts as logged out when no token or an empty one is stored, including after logOut has
        // stored null.
        return token != null && !"".equals(token);
    }

    @Override
    public Observable<List<Album>> loadAlbums(Context context) {
        // One album stands for the whole library: its id and name are the same string resource,
        // and loadPhotos ignores the album's id.
        Album albumInstagram = new PhotoAlbum(context.getString(R.string.album_name_all), context.getString(R.string.album_name_all));
        List<Album> list = new ArrayList<>();
        list.add(albumInstagram);
        return Observable.just(list);

    }

    @Override
    public Observable<List<Photo>> loadPhotos(Context context, final PhotoAlbum album) {
        // This list is shared by every page and carousel request of one load, and it is the list
        // emitted each time.
        List<Photo> photos = new ArrayList<>();
        String url = "https://graph.instagram.com/me/media";

        return getImages(url, getToken(context), photos, new ArrayList<>())
                .concatMap(photosRetrieved -> {
                    album.setInternalPhotos(photos);
                    if (!photos.isEmpty()) {
                        album.setThumbnailUri(photos.get(0).getUri());
                    }
                    return Observable.just(photos);
                })
                .doOnError(throwable -> {
                    // Only HTTP errors are examined. If the error body contains
                    // OAuthAccessTokenException in any letter case, the stored token is removed,
                    // and the error still reaches the subscriber.
                    if (throwable instanceof HttpException) {
                        HttpException httpException = (HttpException) throwable;
                        ResponseBody body = httpException.response().errorBody();
                        if (body != null && body.string().toLowerCase().contains("OAuthAccessTokenException".toLowerCase())) {
                            logOut(context);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches one page and adds its non-carousel photos to photos, then recurses on the next-page
     * URL. After the last page, it fetches each carousel's children through this same method.
     * carouselPhotos gathers this load's carousel posts across pages; they are resolved and
     * cleared once the last page has been read.
     */
    private Observable<List<Photo>> getImages(String nextUrl, String token, List<Photo> photos, List<Photo> carouselPhotos) {
        return InstagramApiService.retrofit.create(InstagramApiService.class)
                .getImages(nextUrl, "media_type,media_url,thumbnail_url,permalink,timestamp", token)
                .concatMap(images -> {
                    // Carousel posts arrive as ordinary entries named CAROUSEL_ALBUM. They are
                    // taken out of this page's results and held in carouselPhotos until the last
                    // page.
                    List<Photo> pageImagesList = consumeMedia(images);

                    // Extract CAROUSEL_ALBUM items to resolve them later
                    List<Photo> carouselAlbums = new ArrayList<>();
                    for (Photo media : pageImagesList) {
                        if (media.getName() != null && media.getName().equals(CAROUSEL_ALBUM)) {
                            carouselAlbums.add(media);
                        }
                    }
                    pageImagesList.removeAll(carouselAlbums);
                    carouselPhotos.addAll(carouselAlbums);

                    if (pageImagesList != null) {
                        photos.addAll(pageImagesList);
                    }
                    // When a next page exists, the current list is emitted and the next request is
                    // chained after it, so pages are fetched strictly in order and carousels wait
                    // until a page has no next URL.
                    if (images.getNextUrl() != null && !images.getNextUrl().isEmpty()) {
                        return Observable.just(photos).concatWith(
                                Observable.just(images).concatMap(image -> getImages(image.getNextUrl(), token, photos, carouselPhotos))
                        );
                    }

                    // Each held carousel becomes a request for its children, run through getImages
                    // with the same shared lists, so child items land in photos and nested
                    // carousels are expanded in turn. For example, two carousels left after the
                    // last page give two child requests, run in order, followed by a final
                    // emission of photos.
                    List<Observable<List<Photo>>> carouselItems = new ArrayList<>();
                    // Resolve carousel items
                    List<Photo> carouselToRemove = new ArrayList<>();
                    for (Photo media : carouselPhotos) {
                        if (media.getName() != null && media.getName().equals(CAROUSEL_ALBUM)) {
                            carouselToRemove.add(media);
                            carouselItems.add(getImages("https://graph.instagram.com/" + media.getId() + "/children", token, photos, carouselPhotos));
                        }
                    }

                    // Cleared before the child requests are subscribed, so a child request that
                    // reaches its own last page does not fetch these carousels again.
                    carouselPhotos.clear();
                    photos.removeAll(carouselToRemove);

                    return Observable.concat(carouselItems).concatWith(Observable.just(photos));
                });
    }

    private List<Photo> consumeMedia(InstagramImageCollection pageImagesList) {
        List<Photo> photos = new ArrayList<>();
        // Videos and items without a media URL are dropped. Each kept item uses its media URL as
        // both full image and thumbnail, and takes its media type as name, which is how getImages
        // spots carousels.
        for (InstagramImage image : pageImagesList.getData()) {
            Log.d(getSourceType().name(), "Media type:" + image.getMediaType());
            if (image.getMediaType().equals("VIDEO")) {
                //TODO still needs to be handled
                continue;
            }
            Uri url = null;
            if (image.getMediaUrl() != null) {
                url = Uri.parse(image.getMediaUrl());
            }
            if (url != null) {
                Photo photo = new Photo(image.getId(), url, url, SourceTypeEnum.INSTAGRAM);
                photo.setName(image.getMediaType());
                photo.setDate(image.getTimestamp());
                photos.add(photo);
            }
        }
        return photos;
    }

    private void saveToken(Context context, String token) {
        // The token lives under a fixed key in a private preferences file; apply updates the
        // in-memory values at once, so getToken sees the new token immediately.
        SharedPreferences sp = context.getSharedPreferences("com.zenvatia.photokit:shared.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("com.zenvatia.photokit:shared.preferences:basicdisplayinstagram", token);
        spe.apply();
    }

    private void removeToken(Context context) {
        // Storing null removes the key in SharedPreferences, so getToken then returns its default
        // of null.
        saveToken(context, null);
    }

    private String getToken(Context context) {
        return context.getSharedPreferences("com.zenvatia.photokit:shared.preferences", Context.MODE_PRIVATE)
                .getString("com.zenvatia.photokit:shared.preferences:basicdisplayinstagram", null);
    }
}
