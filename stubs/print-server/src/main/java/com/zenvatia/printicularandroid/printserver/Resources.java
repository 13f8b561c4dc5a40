/*
 * A stand-in for the print API server, for local runs and tests.
 * Reading JSON:API resource objects (type, id, attributes, relationships) held as plain maps: their
 * relationship linkage, the related resources, and the values a filter[name] is compared with.
 */
package com.zenvatia.printicularandroid.printserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Resources {

    private Resources() {
    }

    static String type(Map<String, Object> resource) {
        return String.valueOf(resource.get("type"));
    }

    static String id(Map<String, Object> resource) {
        Object id = resource.get("id");
        return id == null ? null : String.valueOf(id);
    }

    static String key(Map<String, Object> resource) {
        return type(resource).toLowerCase(Locale.ROOT) + "/" + id(resource);
    }

    static Map<String, Object> attributes(Map<String, Object> resource) {
        Map<String, Object> attributes = Json.map(resource.get("attributes"));
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
            resource.put("attributes", attributes);
        }
        return attributes;
    }

    static Map<String, Object> relationships(Map<String, Object> resource) {
        Map<String, Object> relationships = Json.map(resource.get("relationships"));
        return relationships == null ? new LinkedHashMap<>() : relationships;
    }

    /** The resource identifiers ({type, id}) of one relationship: none, one or many. */
    static List<Map<String, Object>> linkage(Map<String, Object> resource, String relationship) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> rel = Json.map(relationships(resource).get(relationship));
        if (rel == null) {
            return result;
        }
        Object data = rel.get("data");
        if (data instanceof Map) {
            result.add(Json.map(data));
        } else if (data instanceof List) {
            for (Object element : Json.list(data)) {
                Map<String, Object> identifier = Json.map(element);
                if (identifier != null) {
                    result.add(identifier);
                }
            }
        }
        return result;
    }

    static boolean isToMany(Map<String, Object> resource, String relationship) {
        Map<String, Object> rel = Json.map(relationships(resource).get(relationship));
        return rel != null && rel.get("data") instanceof List;
    }

    /** The related resources that the catalogue holds (identifiers it lacks are skipped). */
    static List<Map<String, Object>> related(Catalogue catalogue, Map<String, Object> resource, String relationship) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> identifier : linkage(resource, relationship)) {
            Map<String, Object> target = catalogue.find(String.valueOf(identifier.get("type")),
                    identifier.get("id") == null ? null : String.valueOf(identifier.get("id")));
            if (target != null) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Replaces a relationship's linkage, keeping it to-one or to-many as it was; a new relationship is
     * to-many when its name is plural.
     */
    static void setLinkage(Map<String, Object> resource, String relationship, List<Map<String, Object>> targets) {
        Map<String, Object> relationships = Json.map(resource.get("relationships"));
        if (relationships == null) {
            relationships = new LinkedHashMap<>();
            resource.put("relationships", relationships);
        }
        boolean toMany = relationships.containsKey(relationship)
                ? isToMany(resource, relationship) : relationship.endsWith("s");
        List<Object> identifiers = new ArrayList<>();
        for (Map<String, Object> target : targets) {
            Map<String, Object> identifier = new LinkedHashMap<>();
            identifier.put("type", type(target));
            identifier.put("id", id(target));
            identifiers.add(identifier);
        }
        Map<String, Object> rel = new LinkedHashMap<>();
        rel.put("data", toMany ? identifiers : (identifiers.isEmpty() ? null : identifiers.get(0)));
        relationships.put(relationship, rel);
    }

    /**
     * The values filter[name] is compared with: those of the attribute or relationship called name, its
     * singular or plural, or that name with "Id"/"Ids" (filter[category] finds categoryId or the
     * category relationship). A list attribute gives each element; an object gives its id, key and
     * name; a relationship gives each target's id and, where the catalogue holds it, its name. Null when
     * the resource has no such field, so that it does not match.
     */
    static Set<String> fieldValues(Catalogue catalogue, Map<String, Object> resource, String name) {
        Set<String> values = new LinkedHashSet<>();
        boolean found = false;
        Map<String, Object> attributes = attributes(resource);
        Map<String, Object> relationships = relationships(resource);
        for (String base : forms(name)) {
            for (String field : new String[]{base, base + "Id", base + "Ids"}) {
                if (attributes.containsKey(field)) {
                    found = true;
                    addValues(values, attributes.get(field));
                }
                if (relationships.containsKey(field)) {
                    found = true;
                    for (Map<String, Object> identifier : linkage(resource, field)) {
                        values.add(norm(identifier.get("id")));
                    }
                    for (Map<String, Object> target : related(catalogue, resource, field)) {
                        Object targetName = attributes(target).get("name");
                        if (targetName != null) {
                            values.add(norm(targetName));
                        }
                    }
                }
            }
        }
        if ("id".equals(name)) {
            found = true;
            values.add(norm(id(resource)));
        }
        return found ? values : null;
    }

    private static List<String> forms(String name) {
        List<String> forms = new ArrayList<>();
        forms.add(name);
        if (name.endsWith("s") && name.length() > 1) {
            forms.add(name.substring(0, name.length() - 1));
        } else {
            forms.add(name + "s");
        }
        return forms;
    }

    private static void addValues(Set<String> values, Object value) {
        if (value instanceof List) {
            for (Object element : Json.list(value)) {
                addValues(values, element);
            }
        } else if (value instanceof Map) {
            Map<String, Object> object = Json.map(value);
            for (String field : new String[]{"id", "key", "name"}) {
                if (object.get(field) != null) {
                    values.add(norm(object.get(field)));
                }
            }
        } else if (value != null) {
            values.add(norm(value));
        }
    }

    /** Filter values and field values compare as text, ignoring case. */
    static String norm(Object value) {
        return String.valueOf(value).trim().toLowerCase(Locale.ROOT);
    }

    /** True when the resource has the field and one of its values is one of the wanted ones. */
    static boolean matches(Catalogue catalogue, Map<String, Object> resource, String name, List<String> wanted) {
        Set<String> values = fieldValues(catalogue, resource, name);
        if (values == null) {
            return false;
        }
        for (String value : wanted) {
            if (values.contains(norm(value))) {
                return true;
            }
        }
        return false;
    }
}
