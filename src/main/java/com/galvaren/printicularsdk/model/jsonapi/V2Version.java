/*
 * Maps the version resource; blacklist has package access so the Version subclass can copy it
 * without a getter.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Version" resource: the app versions the print API no longer accepts, as patterns.
 */
@JsonApi(type = "Version")
public class V2Version extends Resource implements Serializable {
    @Json(name = "blacklist")
    List<String> blacklist;
}
