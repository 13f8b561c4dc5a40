/*
 * Boxed flags for selected, tab icon and thumbnail use; each can read as null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Where the app shows an image of a product list.
 */
public interface IProductListImageMobileMetaData {
    Boolean isSelected();

    Boolean isTabIcon();

    Boolean isThumbnail();
}
