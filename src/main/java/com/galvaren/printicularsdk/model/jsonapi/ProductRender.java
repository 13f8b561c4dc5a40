package com.galvaren.printicularsdk.model.jsonapi;

import java.io.Serializable;

/**
 * Render settings in a product's metadata; the app reads none of them.
 */
public class ProductRender implements Serializable {
}
