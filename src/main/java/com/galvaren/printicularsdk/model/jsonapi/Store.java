/*
 * Builds a store from its name, retailer id and store type by setting the fields it inherits from
 * V2Store.
 */
package com.galvaren.printicularsdk.model.jsonapi;

/**
 * A print service's store, in the older form; the same resource as {@link V2Store}.
 */
public class Store extends V2Store {

    public Store(String name, String retailerId, String storeType) {
        this.name = name;
        this.retailerId = retailerId;
        this.storeType = storeType;
    }
}
