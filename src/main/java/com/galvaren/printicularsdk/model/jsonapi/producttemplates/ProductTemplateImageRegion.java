package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

/**
 * A region of a template page that holds a photo.
 */
public class ProductTemplateImageRegion extends ProductTemplateRegion {
}
