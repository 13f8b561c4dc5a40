/*
 * Read-only product settings; most parts are returned as concrete classes rather than interfaces,
 * the card as ICard, and imageFiltersEnabled and requiresEditing are primitive booleans while
 * hasFrame and getWrap are boxed and can be null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.PhotoBookMetaData;
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData;
import com.galvaren.printicularsdk.model.jsonapi.ProductMobileMetaData;
import com.galvaren.printicularsdk.model.jsonapi.ProductRender;

/**
 * Settings of a product beyond its size.
 */
public interface IProductMetaData {
    ICard getCard();

    ProductMetaData.Filter getDefaultImageFilter();

    ProductMetaData.OrientationOverride getOrientationOverride();

    String getRatioOverride();

    String getSubcategoryId();

    Integer getWrap();

    Boolean hasFrame();

    boolean imageFiltersEnabled();

    boolean requiresEditing();

    ProductMobileMetaData getMobileMetaData();

    PhotoBookMetaData getPhotoBookMetaData();

    ProductRender getProductRender();
}
