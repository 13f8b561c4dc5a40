/*
 * Holds the four default API bases and rewrites request URLs when a system property names another
 * base. Every Retrofit built by retrofit carries an interceptor that passes each request's full
 * URL through resolve, so setting or clearing a property takes effect on the next request without
 * rebuilding any service. The same interceptor adds the Bearer prefix to a raw Authorization
 * header.
 */
package com.zenvatia.photokit.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Base URLs of the photo sources' web APIs. Each is a setting: the system property named beside it
 * replaces the default base in every request, read when the request is made.
 */
public final class ApiBaseUrls {
    public static final String INSTAGRAM_API = "https://api.instagram.com/";
    public static final String INSTAGRAM_API_PROPERTY = "photokit.instagram.apiUrl";
    public static final String INSTAGRAM_GRAPH = "https://graph.instagram.com/";
    public static final String INSTAGRAM_GRAPH_PROPERTY = "photokit.instagram.graphUrl";
    public static final String GOOGLE_PHOTO_PICKER = "https://photospicker.googleapis.com/";
    public static final String GOOGLE_PHOTO_PICKER_PROPERTY = "photokit.google.pickerUrl";
    public static final String GOOGLE_PHOTOS_LIBRARY = "https://photoslibrary.googleapis.com/";
    public static final String GOOGLE_PHOTOS_LIBRARY_PROPERTY = "photokit.google.libraryUrl";

    /**
     * Pairs of default base and property name; resolve checks them in this order, and the first
     * pair that has a setting and prefixes the URL wins.
     */
    private static final String[][] BASES = {
            {INSTAGRAM_API, INSTAGRAM_API_PROPERTY},
            {INSTAGRAM_GRAPH, INSTAGRAM_GRAPH_PROPERTY},
            {GOOGLE_PHOTO_PICKER, GOOGLE_PHOTO_PICKER_PROPERTY},
            {GOOGLE_PHOTOS_LIBRARY, GOOGLE_PHOTOS_LIBRARY_PROPERTY},
    };

    private ApiBaseUrls() {
    }

    /**
     * The URL with a default base replaced by its setting, e.g. "https://graph.instagram.com/me"
     * with the graph setting "http://localhost:8081/" gives "http://localhost:8081/me".
     */
    public static String resolve(String url) {
        for (String[] base : BASES) {
            String setting = System.getProperty(base[1]);
            if (setting != null && url.startsWith(base[0])) {
                // A setting without a trailing slash gets one added before the rest of the path,
                // so the path never runs into the host.
                return (setting.endsWith("/") ? setting : setting + "/") + url.substring(base[0].length());
            }
        }
        return url;
    }

    /**
     * Builds a Retrofit for one base with its own OkHttp client; relative paths resolve against
     * baseUrl first, and the interceptor then rewrites the finished URL.
     */
    static Retrofit retrofit(String baseUrl) {
        Interceptor settings = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Resolution runs here on every request, on the absolute URL; a malformed setting
                // makes HttpUrl.get throw.
                HttpUrl url = HttpUrl.get(resolve(request.url().toString()));
                Request.Builder builder = request.newBuilder().url(url);
                // A token passed as the Authorization header is a bearer token.
                String token = request.header("Authorization");
                // Leaves an absent header alone and does not prefix a value that already starts
                // with Bearer, so a raw token and a prefixed one both work.
                if (token != null && !token.startsWith("Bearer ")) {
                    builder.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(builder.build());
            }
        };
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder().addInterceptor(settings).build())
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
