/*
 * Stand-in for moe.banana:jsonapi2, which no registry serves: a to-many relationship, kept as the
 * linked resources' types and ids and resolved through a document.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasMany<T extends Resource> implements Serializable {
    private final List<String[]> linkage = new ArrayList<>();

    public void add(String type, String id) {
        linkage.add(new String[]{type, id});
    }

    public void add(T resource) {
        add(resource.getType(), resource.getId());
    }

    public int size() {
        return linkage.size();
    }

    String typeAt(int index) {
        return linkage.get(index)[0];
    }

    String idAt(int index) {
        return linkage.get(index)[1];
    }

    /** The linked resources found in the document, in linkage order; missing ones are left out. */
    public List<T> get(Document document) {
        List<T> resources = new ArrayList<>();
        if (document == null) return resources;
        for (String[] identifier : linkage) {
            T resource = document.find(identifier[0], identifier[1]);
            if (resource != null) resources.add(resource);
        }
        return resources;
    }
}
