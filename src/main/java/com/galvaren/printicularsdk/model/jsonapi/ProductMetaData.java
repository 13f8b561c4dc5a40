/*
 * Holds a product's metadata object as Moshi reads it from JSON: orientation and ratio overrides,
 * card, photo-book, mobile and render settings, frame and wrap values, image-filter options and
 * editing flags. Most getters return fields as stored, but a few derive their answer. The default
 * filter is converted from its string by Filter.fromString, the frame flag combines two JSON keys,
 * and requiresEditing also checks the nested client metadata. V2Product reads wrap, frame and card
 * from here to size and describe a product.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.ICard;
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaData;
import com.squareup.moshi.Json;

import java.io.Serializable;

public class ProductMetaData implements Serializable, IProductMetaData {

    @Json(name = "orientationOverride")
    private OrientationOverride orientationOverride;
    @Json(name = "card")
    private Card card;
    @Json(name = "photoBook")
    private PhotoBookMetaData photoBookMetaData;
    @Json(name = "mobile")
    private ProductMobileMetaData mobileMetaData;
    @Json(name = "subCategoryId")
    private String subCategoryId;
    @Json(name = "ratioOverride")
    private String ratioOverride;
    @Json(name = "render")
    private ProductRender mProductRender;
    /**
     * Two frame flags come from different JSON keys; isWithFrame counts the product as framed if
     * either one is true.
     */
    @Json(name = "frame")
    private boolean mWithFrame;
    @Json(name = "frameAndroidMultiRetailer")
    private boolean mWithFrameAndroidMultiRetailer;
    /**
     * Boxed, so an absent wrap stays null; V2Product turns null into 0 before adding it to pixel
     * sizes.
     */
    @Json(name = "wrap")
    private Integer mWrap;
    @Json(name = "enableImageFilters")
    private boolean enableImageFilters = false;
    /**
     * Kept as the raw string. getDefaultImageFilter maps it to a Filter on each call and returns
     * null when it is null or matches no constant.
     */
    @Json(name = "defaultImageFilter")
    private String defaultImageFilter = null;
    @Json(name = "requireEditing")
    private boolean requiresEditing = false;
    @Json(name = "client")
    private ProductMetaDataClient productMetaDataClient;

    public enum OrientationOverride {
        @Json(name = "portrait")
        PORTRAIT,
        @Json(name = "landscape")
        LANDSCAPE
    }

    /**
     * Each constant carries the lowercase string that stands for it in JSON, and fromString
     * matches against that string.
     */
    public enum Filter {

        BLACK_AND_WHITE("black_and_white"),
        HIGH_CONTRAST("high_contrast"),
        SEPIA("sepia"),
        WARM("warm"),
        COOL("cool"),
        SIMPLE_WARM("simple_warm"),
        SIMPLE_COOL("simple_cool"),
        BOOST("boost");

        private final String name;

        Filter(final String s) {
            name = s;
        }

        /**
         * Scans all constants with case-sensitive equals. For example, "sepia" gives SEPIA, while
         * "Sepia", an unknown name or null gives null, because equals(null) is false.
         */
        public static Filter fromString(String filterString) {
            for (Filter f : values()) {
                if (f.name.equals(filterString)) {
                    return f;
                }
            }
            return null;
        }
    }

    @Override
    public ICard getCard() {
        return card;
    }

    @Override
    public Filter getDefaultImageFilter() {
        return Filter.fromString(defaultImageFilter);
    }

    @Override
    public OrientationOverride getOrientationOverride() {
        return orientationOverride;
    }

    @Override
    public String getRatioOverride() {
        return ratioOverride;
    }

    /**
     * Returns the same field as getSubcategoryId; only the latter overrides the interface.
     */
    public String getSubCategoryId() {
        return subCategoryId;
    }

    @Override
    public String getSubcategoryId() {
        return this.subCategoryId;
    }

    @Override
    public Integer getWrap() {
        return mWrap;
    }

    /**
     * Boxes isWithFrame for the interface, so the result is never null.
     */
    @Override
    public Boolean hasFrame() {
        return isWithFrame();
    }

    @Override
    public boolean imageFiltersEnabled() {
        return enableImageFilters;
    }

    public boolean isWithFrame() {
        return mWithFrame || mWithFrameAndroidMultiRetailer;
    }

    @Override
    public boolean requiresEditing() {

        // Editing is required if either the client metadata or the product's own flag asks for it
        if (productMetaDataClient != null && productMetaDataClient.requiresEditing()) {
            return true;
        }
        return requiresEditing;
    }

    public void setMobileMetaData(ProductMobileMetaData mobileMetaData) {
        this.mobileMetaData = mobileMetaData;
    }

    public void setOrientationOverride(OrientationOverride orientationOverride) {
        this.orientationOverride = orientationOverride;
    }

    public void setPhotoBookMetaData(PhotoBookMetaData photoBookMetaData) {
        this.photoBookMetaData = photoBookMetaData;
    }

    @Override
    public ProductMobileMetaData getMobileMetaData() {
        return mobileMetaData;
    }

    @Override
    public PhotoBookMetaData getPhotoBookMetaData() {
        return photoBookMetaData;
    }

    @Override
    public ProductRender getProductRender() {
        return mProductRender;
    }
}
