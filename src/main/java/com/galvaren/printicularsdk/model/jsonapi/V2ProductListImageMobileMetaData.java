/*
 * Holds three display flags for a product-list image (tab icon, selected and thumbnail), mapped by
 * Moshi and returned as Boolean objects, so each is null rather than false when the JSON leaves it
 * out.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImageMobileMetaData;
import com.squareup.moshi.Json;

import java.io.Serializable;

public class V2ProductListImageMobileMetaData implements IProductListImageMobileMetaData, Serializable {
    @Json(name = "tabIcon")
    private Boolean tabIcon;

    @Json(name = "selected")
    private Boolean selected;

    @Json(name = "thumbnail")
    private Boolean thumbnail;

    @Override
    public Boolean isSelected() {
        return selected;
    }

    @Override
    public Boolean isTabIcon() {
        return tabIcon;
    }

    @Override
    public Boolean isThumbnail() {
        return thumbnail;
    }
}
