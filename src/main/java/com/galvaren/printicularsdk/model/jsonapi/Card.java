/*
 * Holds the one folded flag Moshi reads from a product's card metadata, exposed through ICard; a
 * missing key leaves it false.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.ICard;
import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Card settings in a product's metadata.
 */
public class Card implements ICard, Serializable {
    @Json(name = "folded")
    private boolean folded;

    @Override
    public boolean isFolded() {
        return folded;
    }
}
