/*
 * One page of media: data holds the items, and paging.next, read through getNextUrl, is the full
 * URL that getImages takes to fetch the page after it.
 */
package com.zenvatia.photokit.models.instagram;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * One page of Instagram media with the link to the next page.
 */
public class InstagramImageCollection {
    @Json(name = "data")
    private List<InstagramImage> data;
    @Json(name = "paging")
    private Paging paging;

    public List<InstagramImage> getData() {
        return data;
    }

    /**
     * The next page's URL, or null on the last page.
     */
    public String getNextUrl() {
        return paging != null ? paging.next : null;
    }

    /**
     * Only next is read from the paging object; other keys in it are ignored.
     */
    static class Paging {
        @Json(name = "next")
        String next;
    }
}
