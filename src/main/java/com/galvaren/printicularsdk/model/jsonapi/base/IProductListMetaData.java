/*
 * Six display settings, all plain strings, for a list or a row.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Display settings of a product list or row.
 */
public interface IProductListMetaData {
    String getCategoryName();

    String getFlow();

    String getLeftLogo();

    String getRightLogo();

    String getTemplateType();

    String getUi();
}
