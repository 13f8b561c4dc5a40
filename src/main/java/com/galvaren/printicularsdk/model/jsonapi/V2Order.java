package com.galvaren.printicularsdk.model.jsonapi;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Order" resource; the app reads none of its members.
 */
@JsonApi(type = "Order")
public class V2Order extends Resource implements Serializable {
}
