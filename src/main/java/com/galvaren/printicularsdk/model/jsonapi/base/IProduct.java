/*
 * Read-only view of a product apart from the two description setters; the boxed returns (Integer,
 * Double, Boolean) can be null and need checking before unboxing, while the int ids cannot.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

/**
 * A printable product.
 */
public interface IProduct {
    String getId();

    ICategory getCategory();

    int getCategoryId();

    String getCategoryName();

    String getCheckSum();

    String getCreatedAt();

    String getDeletedAt();

    String getDisplayFinish();

    Double getDisplayHeight();

    String getDisplaySize();

    Double getDisplayWidth();

    String getLongDescription();

    Integer getMaximumImages();

    Boolean getMetric();

    Integer getMinimumImages();

    Integer getMinimumResolution();

    String getName();

    int getParentProductId();

    Integer getPixelHeight(boolean withWrap);

    Integer getPixelWidth(boolean withWrap);

    Integer getPosition();

    List<IPrice> getPrices();

    /**
     * An int, while print service ids are strings; V2PrintService.getProducts matches the two by
     * turning this value into text.
     */
    int getPrintServiceId();

    String getProductCode();

    List<IProductImage> getProductImages();

    IProductMetaData getProductMetaData();

    Double getProductRatio();

    List<IProductTag> getProductTags();

    String getSecondaryProductCode();

    String getShortDescription();

    String getUpdatedAt();

    Boolean hasFrame();

    Double getWarningResolutionPercentage();

    boolean isProductFolded();

    /**
     * The only setters here, so descriptions can be replaced after the product has been read.
     */
    void setLongDescription(String description);

    void setShortDescription(String description);
}
