/*
 * Image and thumbnail URLs of a product, with its ProductImageMetaData.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.ProductImageMetaData;

/**
 * An image of a product.
 */
public interface IProductImage {
    String getUrl();

    String getThumbnailUrl();

    ProductImageMetaData getProductImageMetaData();
}
