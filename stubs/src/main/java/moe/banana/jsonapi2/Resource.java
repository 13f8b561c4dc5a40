/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a JSON:API resource (type, id) that
 * knows the document it was read from, so its relationships resolve through that document.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;
import java.util.Objects;

public abstract class Resource implements Serializable {
    private String type;
    private String id;
    private Document document;

    public Resource() {
        for (Class<?> c = getClass(); c != Resource.class && type == null; c = c.getSuperclass()) {
            JsonApi jsonApi = c.getAnnotation(JsonApi.class);
            if (jsonApi != null) type = jsonApi.type();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** Two resources are the same when type and id match; without an id only the object itself. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Resource) || id == null) return false;
        Resource other = (Resource) o;
        return id.equals(other.id) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : Objects.hash(type, id);
    }
}
