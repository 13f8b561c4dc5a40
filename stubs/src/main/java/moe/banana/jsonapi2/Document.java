/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a JSON:API document with its primary
 * data (see ArrayDocument, ObjectDocument), included resources, links and meta.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Document implements Serializable {
    private final List<Resource> included = new ArrayList<>();
    private Map<String, Object> links;
    private Map<String, Object> meta;

    /** The primary data resources. */
    abstract List<? extends Resource> data();

    public List<Resource> getIncluded() {
        return included;
    }

    public void addInclude(Resource resource) {
        resource.setDocument(this);
        included.add(resource);
    }

    public Map<String, Object> getLinks() {
        return links;
    }

    public void setLinks(Map<String, Object> links) {
        this.links = links;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }

    /** The resource of that type and id among the primary data, then the included resources. */
    @SuppressWarnings("unchecked")
    public <T extends Resource> T find(String type, String id) {
        for (Resource resource : data()) {
            if (matches(resource, type, id)) return (T) resource;
        }
        for (Resource resource : included) {
            if (matches(resource, type, id)) return (T) resource;
        }
        return null;
    }

    private static boolean matches(Resource resource, String type, String id) {
        return resource != null && id.equals(resource.getId())
                && (type == null || type.equals(resource.getType()));
    }
}
