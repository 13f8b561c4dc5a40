/*
 * Retrofit calls for the Instagram login and media listing: getAccessToken posts the redirect code
 * as a form, getLongLifeAccessToken trades the short-lived token, and getImages reads one page of
 * media at any URL. Tokens travel as the access_token query or form field rather than a header, so
 * the interceptor's Bearer step never touches them; only its base rewriting applies.
 */
package com.zenvatia.photokit.network;

import com.zenvatia.photokit.models.instagram.InstagramAccessToken;
import com.zenvatia.photokit.models.instagram.InstagramImageCollection;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The Instagram API: the login's token exchanges and the user's media.
 */
public interface InstagramApiService {
    /**
     * Built on the api base; the absolute graph URL of getLongLifeAccessToken and the full URLs
     * given to getImages override it, and the interceptor then maps graph URLs through their own
     * property.
     */
    Retrofit retrofit = ApiBaseUrls.retrofit(ApiBaseUrls.INSTAGRAM_API);

    /**
     * Exchanges the code from the login redirect for a short-lived token.
     */
    @FormUrlEncoded
    @POST("oauth/access_token")
    Observable<InstagramAccessToken> getAccessToken(@Field("client_id") String clientId,
                                                    @Field("client_secret") String secret,
                                                    @Field("grant_type") String grantType,
                                                    @Field("redirect_uri") String redirectUri,
                                                    @Field("code") String code);

    /**
     * Exchanges a short-lived token for a long-lived one.
     */
    @GET(ApiBaseUrls.INSTAGRAM_GRAPH + "access_token")
    Observable<InstagramAccessToken> getLongLifeAccessToken(@Query("grant_type") String grantType,
                                                            @Query("client_secret") String secret,
                                                            @Query("access_token") String accessToken);

    /**
     * One page of media at the given URL (the media list, a carousel's children or a next link).
     */
    @GET
    Observable<InstagramImageCollection> getImages(@Url String url,
                                                   @Query("fields") String fields,
                                                   @Query("access_token") String token);
}
