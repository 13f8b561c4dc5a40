/*
 * Implemented by card settings; isFolded reports whether the card folds.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Card settings of a product.
 */
public interface ICard {
    boolean isFolded();
}
