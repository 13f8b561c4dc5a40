/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a to-one relationship, kept as the
 * linked resource's type and id and resolved through a document.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;

public class HasOne<T extends Resource> implements Serializable {
    private final String type;
    private final String id;

    public HasOne(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public HasOne(T resource) {
        this(resource.getType(), resource.getId());
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** The linked resource from the document's data or included resources, or null. */
    public T get(Document document) {
        return (id == null || document == null) ? null : document.<T>find(type, id);
    }
}
