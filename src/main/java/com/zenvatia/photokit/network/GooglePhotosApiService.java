/*
 * One Library API call: getPhoto fetches a media item by id, with the token in the Authorization
 * header, and returns its current baseUrl and metadata.
 */
package com.zenvatia.photokit.network;

import com.zenvatia.photokit.models.googlephotos.MediaItem;

import io.reactivex.Single;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Header;

/**
 * The Google Photos Library API, used to renew a photo's URLs.
 */
public interface GooglePhotosApiService {
    Retrofit retrofit = ApiBaseUrls.retrofit(ApiBaseUrls.GOOGLE_PHOTOS_LIBRARY);

    @GET("v1/mediaItems/{mediaItemId}")
    Single<MediaItem> getPhoto(@Path("mediaItemId") String mediaItemId, @Header("Authorization") String token);
}
