package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IStore;

/**
 * A print service's store.
 */
public class Store implements IStore {
    private String name;
    private String retailerId;
    private String storeType;

    public Store(String name, String retailerId, String storeType) {
        this.name = name;
        this.retailerId = retailerId;
        this.storeType = storeType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRetailerId() {
        return retailerId;
    }

    @Override
    public String getStoreType() {
        return storeType;
    }
}
