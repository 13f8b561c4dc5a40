/*
 * Connects the photo kit to Facebook. Login goes through the SDK's LoginManager with read
 * permissions for the profile and photos, and the SDK's current access token then authorizes Graph
 * API requests. loadAlbums queries the user's albums and loadPhotos queries one album's photos.
 * Each wraps one asynchronous GraphRequest in an Observable that emits a single list and
 * completes, or errors on a Graph error or a missing JSON field. Login state is held by the SDK's
 * current token, so isLoggedIn and logOut share no state with this class, and loadPhotos needs a
 * raw Graph album id such as one from loadAlbums.
 */
package com.zenvatia.photokit.source;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenvatia.photokit.PhotoKit;
import com.zenvatia.photokit.SourceTypeEnum;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSource extends PhotoSource {
    /**
     * Prepended to each Graph photo id in loadPhotos, so an id "123" becomes "facebook_123". Album
     * ids are left unprefixed because loadPhotos builds its request path from them.
     */
    private static final String FACEBOOK_ID_PREFIX = "facebook_";

    @Override
    public SourceTypeEnum getSourceType() {
        return SourceTypeEnum.FACEBOOK;
    }

    @Override
    public boolean isLoggedIn(final Context context) {
        // The context is unused: any non-null current SDK token counts as logged in, with no check
        // of expiry or granted permissions.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public Completable login(final Activity activity) {
        // Nothing runs until subscription. Then the login screen is started, and the callback
        // registered on PhotoKit's shared callback manager turns success into completion and
        // cancel or failure into an error.
        return Completable.create(e -> {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_photos"));
            LoginManager.getInstance().registerCallback(PhotoKit.shared().getCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("FacebookSource", "@@@login onSuccess");
                    e.onComplete();
                }

                @Override
                public void onCancel() {
                    Log.d("FacebookSource", "@@@login onCancel");
                    // Cancel is reported as an error, so subscribers can tell it apart from a
                    // failure only by the message "Login cancelled".
                    e.onError(new Throwable("Login cancelled"));
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("FacebookSource", "@@@login onError: " + error.getMessage());
                    e.onError(new Throwable(error.getMessage()));
                }
            });
        });
    }

    @Override
    public void logOut(final Context context) {
        LoginManager.getInstance().logOut();
    }

    @Override
    public Observable<List<Album>> loadAlbums(final Context context) {
        return Observable.<List<Album>>create(e -> {
            final List<Album> albums = new ArrayList<>();
            Bundle bundle = new Bundle();
            // Only the one response page is parsed and no paging cursor is followed, so this limit
            // caps how many albums come back.
            bundle.putString("limit", "1000");
            // picture.type(album) asks for the album cover, which arrives nested as
            // picture.data.url and becomes the thumbnail.
            bundle.putString("fields", "id, name, created_time, picture.type(album)");

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    bundle,
                    HttpMethod.GET);

            request.setCallback(response -> {
                JSONObject albumObject;
                // An album lacking a picture, id, name or created_time makes getJSONObject or
                // getString throw, and the whole list fails rather than skipping that album.
                try {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.e("Facebook Source", error.getErrorCode() + " " + error.getErrorMessage());
                        // A Graph error ends the stream with only its message; the error code is
                        // logged but not passed on.
                        e.onError(new Throwable(error.getErrorMessage()));
                    } else {
                        JSONArray albumArray = response.getJSONObject().getJSONArray("data");
                        for (int i = 0; i < albumArray.length(); i++) {
                            albumObject = albumArray.getJSONObject(i);
                            JSONObject pictureObject = albumObject.getJSONObject("picture");
                            JSONObject pictureDataObject = pictureObject.getJSONObject("data");

                            PhotoAlbum album = new PhotoAlbum(albumObject.getString("id"), albumObject.getString("name"));
                            album.setCreateDate(albumObject.getString("created_time"));
                            album.setThumbnailUri(Uri.parse(pictureDataObject.getString("url")));

                            albums.add(album);
                        }
                        // The complete list is emitted once, then the stream completes; an empty
                        // data array yields an empty list.
                        e.onNext(albums);
                        e.onComplete();
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    e.onError(jsonException);
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                    e.onError(nullPointerException);
                }
            });
            // The emitter is finished from the callback when the async request returns, not from
            // this lambda.
            request.executeAsync();
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<Photo>> loadPhotos(final Context context, PhotoAlbum album) {
        // Checked before create, so a null album fails at once without building a request.
        if (album == null) {
            return Observable.error(new Throwable("The album is null"));
        }
        return Observable.<List<Photo>>create(e -> {
            final List<Photo> photos = new ArrayList<>();
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,created_time,images,name");
            bundle.putString("limit", "1000");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    (album.getId() + "/photos"),
                    bundle,
                    HttpMethod.GET);

            request.setCallback(response -> {
                JSONObject photoObject;
                JSONArray photoArray;
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e("Facebook Source", error.getErrorCode() + " " + error.getErrorMessage());
                    e.onError(new Throwable(error.getErrorMessage()));
                } else {
                    try {
                        photoArray = response.getJSONObject().getJSONArray("data");
                        for (int i = 0; i < photoArray.length(); i++) {
                            photoObject = photoArray.getJSONObject(i);
                            String photoId = FACEBOOK_ID_PREFIX + photoObject.getString("id");
                            // optString keeps photos that have no name, while the other fields use
                            // getString and fail the whole load when absent.
                            String name = photoObject.optString("name");
                            String date = photoObject.getString("created_time");
                            JSONArray imageArray = photoObject.getJSONArray("images");

                            // The first entry supplies the full-size URL and the stored
                            // dimensions, and the last entry supplies the thumbnail. With three
                            // entries, index 0 is full and index 2 is thumb; with one entry both
                            // URLs are the same. An empty images array makes get throw a
                            // JSONException.
                            JSONObject bestImageObject = (JSONObject) imageArray.get(0);
                            int height = bestImageObject.getInt("height");
                            int width = bestImageObject.getInt("width");
                            String fullUrl = bestImageObject.getString("source");

                            JSONObject thumbnailObject = (JSONObject) imageArray.get(imageArray.length() - 1);
                            String thumbUrl = thumbnailObject.getString("source");

                            Photo photo = new Photo(photoId, Uri.parse(fullUrl), Uri.parse(thumbUrl), SourceTypeEnum.FACEBOOK);
                            photo.setName(name);
                            photo.setDate(date);
                            photo.setHeight(height);
                            photo.setWidth(width);
                            photos.add(photo);
                        }
                        // The parsed list is also stored on the album passed in, before it is
                        // emitted.
                        album.setInternalPhotos(photos);
                        e.onNext(photos);
                        e.onComplete();
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        e.onError(jsonException);
                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();
                        e.onError(nullPointerException);
                    }
                }
            });
            request.executeAsync();
        }).subscribeOn(Schedulers.io());
    }
}
