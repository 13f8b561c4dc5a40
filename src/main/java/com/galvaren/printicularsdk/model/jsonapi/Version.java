/*
 * Wraps a V2Version for the older API: the copy constructor takes its id, type and blacklist,
 * sharing the same list object rather than copying it.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The older form of the version resource.
 */
public class Version extends V2Version {

    public Version() {
    }

    public Version(V2Version version) {
        setId(version.getId());
        setType(version.getType());
        blacklist = version.blacklist;
    }

    /**
     * An empty list when the payload has none.
     */
    public List<String> getBlackList() {
        // The empty list is new on each call and is not stored, so adding to it changes nothing in
        // this object.
        return blacklist != null ? blacklist : new ArrayList<>();
    }
}
