/*
 * Retrofit calls of the picker flow: createSession opens a session, pollSession re-reads it by id,
 * and getMediaList pages through the items the session holds. Each call takes the token for the
 * Authorization header, and the shared interceptor adds the Bearer prefix when it is missing.
 */
package com.zenvatia.photokit.network;

import com.zenvatia.photokit.models.googlephotos.PickerMediaItemListResult;
import com.zenvatia.photokit.models.googlephotos.PickingSession;

import io.reactivex.Single;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Google Photos Picker API: a session the user picks photos in, and the picked items. The
 * token goes in the Authorization header (as a bearer token).
 */
public interface GooglePhotoPickerApiService {
    /**
     * A field in an interface is static and final, so one Retrofit and client serve every proxy
     * made from it; it is built when the interface is first used.
     */
    Retrofit retrofit = ApiBaseUrls.retrofit(ApiBaseUrls.GOOGLE_PHOTO_PICKER);

    @POST("v1/sessions")
    Single<PickingSession> createSession(@Header("Authorization") String token);

    @GET("v1/sessions/{sessionId}")
    Single<PickingSession> pollSession(@Header("Authorization") String token, @Path("sessionId") String sessionId);

    /**
     * One page of the session's picked items; a null page token asks for the first page.
     */
    @GET("v1/mediaItems")
    Single<PickerMediaItemListResult> getMediaList(@Header("Authorization") String token,
                                                   @Query("sessionId") String sessionId,
                                                   @Query("pageSize") int pageSize,
                                                   @Query("pageToken") String pageToken);
}
