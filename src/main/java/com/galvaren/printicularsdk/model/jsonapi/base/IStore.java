/*
 * Read-only view of a store: name, retailer id and store type, all strings.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A store of a print service, where an order can be picked up.
 */
public interface IStore {
    String getName();

    String getRetailerId();

    String getStoreType();
}
