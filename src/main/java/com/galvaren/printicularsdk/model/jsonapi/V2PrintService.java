/*
 * Maps a JSON:API print-service resource: the name comes from the attributes, while getProducts
 * builds its list by scanning the document's included resources instead of following a
 * relationship.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "PrintService" resource. Its products are the products of its document that name it as
 * their print service.
 */
@JsonApi(type = "PrintService")
public class V2PrintService extends Resource implements IPrintService, Serializable {
    @Json(name = "name")
    String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IProduct> getProducts() {
        List<IProduct> products = new ArrayList<>();
        // A print service that is not attached to a document has no included resources to search,
        // so it gets an empty list, never null.
        if (getDocument() == null) return products;
        for (Resource resource : getDocument().getIncluded()) {
            // Only V2Product entries count: their int print-service id is turned into text and
            // compared with this resource's string id, so 12 becomes "12" and matches id "12", and
            // a null id matches nothing.
            if (resource instanceof V2Product
                    && String.valueOf(((V2Product) resource).getPrintServiceId()).equals(getId())) {
                products.add((V2Product) resource);
            }
        }
        return products;
    }
}
