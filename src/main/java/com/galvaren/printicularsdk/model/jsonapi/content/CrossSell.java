package com.galvaren.printicularsdk.model.jsonapi.content;

import java.io.Serializable;

/**
 * Cross-sell part of a content item; the app reads none of its members.
 */
public class CrossSell implements Serializable {
}
