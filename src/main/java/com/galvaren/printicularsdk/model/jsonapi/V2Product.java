/*
 * Models a product as a JSON:API resource of type Product. Moshi maps the plain attributes, while
 * category, prices, images, tags and print service are relationship links resolved through
 * getDocument() against the document the resource came from. Several getters combine both sources,
 * preferring one and falling back to the other or to 0. Pixel sizes and frame state are derived
 * from the nested ProductMetaData. Relationship lists are copied into new ArrayLists typed as
 * their interfaces, and are null when the relationship is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory;
import com.galvaren.printicularsdk.model.jsonapi.base.IPrice;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage;
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaData;
import com.galvaren.printicularsdk.model.jsonapi.base.IProductTag;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "Product")
public class V2Product extends Resource implements IProduct, Serializable {

    @Json(name = "categoryId")
    Integer mCategoryId;
    @Json(name = "categoryName")
    String mCategoryName;
    @Json(name = "secondaryProductCode")
    String mSecondaryProductCode;
    @Json(name = "name")
    String mName;
    @Json(name = "printServiceId")
    Integer mPrintServiceId;
    @Json(name = "deletedAt")
    String mDeletedAt;
    @Json(name = "updatedAt")
    String mUpdatedAt;
    @Json(name = "createdAt")
    String mCreatedAt;
    @Json(name = "size")
    String mSize;
    @Json(name = "displaySize")
    String displaySize;
    @Json(name = "displayFinish")
    String displayFinish;
    @Json(name = "position")
    Integer mPosition;
    @Json(name = "finish")
    String mFinish;
    @Json(name = "width")
    Double mWidth;
    @Json(name = "height")
    Double mHeight;
    @Json(name = "pixelWidth")
    Integer mPixelWidth;
    @Json(name = "pixelHeight")
    Integer mPixelHeight;
    @Json(name = "metric")
    Boolean mMetric;
    @Json(name = "minimumResolution")
    Integer mMinimumResolution;
    @Json(name = "productCode")
    String mProductCode;
    @Json(name = "checksum")
    String mCheckSum;
    @Json(name = "shortDescription")
    String mShortDescription;
    @Json(name = "minImages")
    Integer mMinImages;
    @Json(name = "maxImages")
    Integer mMaxImages;
    @Json(name = "parentProductId")
    Integer mParentProductId;
    @Json(name = "longDescription")
    String mLongDescription;
    /**
     * Starts as an empty ProductMetaData, so a product without metaData still has one. The null
     * checks in getWrap, hasFrame and isProductFolded cover a null value set from JSON.
     */
    @Json(name = "metaData")
    private ProductMetaData mProductMetaData = new ProductMetaData();
    /**
     * Relationship links stay null when the JSON carries no such relationship, and the getters
     * check for that before resolving.
     */
    @Json(name = "category")
    private HasOne<V2Category> category;
    @Json(name = "prices")
    private HasMany<V2Price> mPrices;
    @Json(name = "productImages")
    private HasMany<ProductImage> mProductImages;
    @Json(name = "productTags")
    private HasMany<ProductTag> mProductTags;
    @Json(name = "printService")
    private HasOne<V2PrintService> printService;

    public V2Product() {

    }

    /**
     * Resolves the linked category from the owning document; returns null when there is no
     * category link.
     */
    @Override
    public ICategory getCategory() {
        return (category != null) ? category.get(getDocument()) : null;
    }

    /**
     * Prefers the related category's id, parsed from its string id, over the categoryId attribute,
     * and returns 0 when neither is present. For example, a link to category "12" gives 12 even if
     * categoryId holds 7. A non-numeric id makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public int getCategoryId() {
        if (mCategoryId == null && category == null)
            return 0;
        else if (category != null)
            return Integer.parseInt(category.get(getDocument()).getId());
        else return (mCategoryId != null) ? mCategoryId : 0;
    }

    /**
     * Uses the opposite order to getCategoryId: the categoryName attribute wins, and the related
     * category's name is used only when it is null. Returns null if neither exists.
     */
    @Override
    public String getCategoryName() {
        if (mCategoryName != null)
            return mCategoryName;
        else if (category != null)
            return category.get(getDocument()).getName();
        else return null;
    }

    @Override
    public String getCheckSum() {
        return mCheckSum;
    }

    @Override
    public String getCreatedAt() {
        return mCreatedAt;
    }


    @Override
    public String getDeletedAt() {
        return mDeletedAt;
    }


    @Override
    public String getDisplayFinish() {
        return displayFinish;
    }

    @Override
    public Double getDisplayHeight() {
        return mHeight;
    }

    @Override
    public String getDisplaySize() {
        return displaySize;
    }

    @Override
    public Double getDisplayWidth() {
        return mWidth;
    }

    @Override
    public String getLongDescription() {
        return mLongDescription;
    }


    @Override
    public Integer getMaximumImages() {
        return mMaxImages;
    }

    @Override
    public Boolean getMetric() {
        if (mMetric != null)
            return mMetric;
        else return null;
    }

    @Override
    public Integer getMinimumImages() {
        return mMinImages;
    }

    @Override
    public Integer getMinimumResolution() {
        return mMinimumResolution;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * A missing parentProductId reads as 0.
     */
    @Override
    public int getParentProductId() {
        if (mParentProductId == null)
            return 0;
        return mParentProductId;
    }

    /**
     * With withWrap, the wrap margin is added on both edges: pixelHeight 1200 and wrap 50 give
     * 1200 + 50 * 2 = 1300. Without it, the stored value is returned as is.
     */
    @Override
    public Integer getPixelHeight(boolean withWrap) {
        return (withWrap) ? (mPixelHeight + getWrap() * 2) : mPixelHeight;
    }

    /**
     * Same rule as getPixelHeight, applied to width.
     */
    @Override
    public Integer getPixelWidth(boolean withWrap) {
        return (withWrap) ? mPixelWidth + getWrap() * 2 : mPixelWidth;
    }

    @Override
    public Integer getPosition() {
        return mPosition;
    }

    /**
     * Resolves the related prices and copies them into a new list typed as IPrice, so changes to
     * the returned list leave the relationship untouched. Returns null when there is no prices
     * link.
     */
    @Override
    public List<IPrice> getPrices() {
        return (mPrices != null) ? new ArrayList<>(mPrices.get(getDocument())) : null;
    }

    /**
     * Like getCategoryId, prefers the linked print service's id over the printServiceId attribute,
     * and gives 0 when neither is set.
     */
    @Override
    public int getPrintServiceId() {
        if (printService != null) return Integer.parseInt(printService.get(getDocument()).getId());
        else return (mPrintServiceId != null) ? mPrintServiceId : 0;
    }

    @Override
    public String getProductCode() {
        return mProductCode;
    }

    @Override
    public List<IProductImage> getProductImages() {
        return (mProductImages != null) ? new ArrayList<>(mProductImages.get(getDocument())) : null;
    }

    @Override
    public IProductMetaData getProductMetaData() {
        return mProductMetaData;
    }

    /**
     * Divides the shorter pixel side by the longer, so for positive sizes the result is at most 1
     * in either orientation. Both 1800 x 1200 and 1200 x 1800 give 1200 / 1800 ≈ 0.667.
     * Multiplying by 1.0 forces floating-point division.
     */
    @Override
    public Double getProductRatio() {
        return Math.min(mPixelWidth, mPixelHeight) * 1.0 / Math.max(mPixelWidth, mPixelHeight);
    }

    @Override
    public List<IProductTag> getProductTags() {
        return (mProductTags != null) ? new ArrayList<>(mProductTags.get(getDocument())) : null;
    }

    @Override
    public String getSecondaryProductCode() {
        return mSecondaryProductCode;
    }

    @Override
    public String getShortDescription() {
        return mShortDescription;
    }

    @Override
    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Turns missing metadata or a missing wrap into 0, so the pixel-size getters can always add
     * the result.
     */
    public Integer getWrap() {
        if (mProductMetaData == null)
            return 0;
        Integer intWrap = mProductMetaData.getWrap();
        return (intWrap != null) ? intWrap : 0;
    }

    /**
     * False when metadata is null; otherwise either frame flag in the metadata counts.
     */
    @Override
    public Boolean hasFrame() {
        return (mProductMetaData == null) ? false : mProductMetaData.isWithFrame();
    }

    /**
     * Always returns null here.
     */
    @Override
    public Double getWarningResolutionPercentage() {
        return null;
    }

    /**
     * True only when the metadata and its card both exist and the card reports itself folded.
     */
    @Override
    public boolean isProductFolded() {
        return (mProductMetaData != null && mProductMetaData.getCard() != null) && mProductMetaData.getCard().isFolded();

    }

    public void setDisplayFinish(String finish) {
        this.displayFinish = finish;
    }

    public void setDisplaySize(String size) {
        this.displaySize = size;
    }

    @Override
    public void setLongDescription(String description) {
        this.mLongDescription = description;
    }

    @Override
    public void setShortDescription(String description) {
        this.mShortDescription = description;
    }
}
