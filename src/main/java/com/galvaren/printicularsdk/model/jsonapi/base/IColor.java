/*
 * Read-only view of a colour: an id and its hex string.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A template text colour.
 */
public interface IColor {
    String getId();

    String getHex();
}
