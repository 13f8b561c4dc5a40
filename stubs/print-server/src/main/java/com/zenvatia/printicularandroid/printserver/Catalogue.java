/*
 * A stand-in for the print API server, for local runs and tests.
 * The data the server answers from: the JSON:API resources of the data file, grouped by type
 * ({"meta": {...}, "resources": {"Type": [{"id", "attributes", "relationships"}, ...]}}), plus the
 * resources posted while it runs (tokens, orders and their line items), kept in memory. Type names
 * match ignoring case, so "Content.printServices" in an include finds resources of type "content".
 */
package com.zenvatia.printicularandroid.printserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

    static final String DEFAULT_RESOURCE = "catalogue.json";

    private final Map<String, Map<String, Map<String, Object>>> byType = new LinkedHashMap<>();
    private final Map<String, Object> meta;
    /** For an overlay: the catalogue under it, which it reads through and never changes. */
    private final Catalogue under;

    private Catalogue(Map<String, Object> root) throws IOException {
        Map<String, Object> resources = Json.map(root.get("resources"));
        if (resources == null) {
            throw new IOException("The data file has no \"resources\" object");
        }
        for (Map.Entry<String, Object> group : resources.entrySet()) {
            List<Object> list = Json.list(group.getValue());
            if (list == null) {
                throw new IOException("resources." + group.getKey() + " is not an array");
            }
            for (Object element : list) {
                Map<String, Object> resource = Json.map(element);
                if (resource == null || resource.get("id") == null) {
                    throw new IOException("A resource of " + group.getKey() + " has no id");
                }
                // Written back in the usual JSON:API member order: type, id, then the rest.
                Map<String, Object> ordered = new LinkedHashMap<>();
                ordered.put("type", resource.getOrDefault("type", group.getKey()));
                ordered.put("id", String.valueOf(resource.get("id")));
                for (Map.Entry<String, Object> member : resource.entrySet()) {
                    ordered.putIfAbsent(member.getKey(), member.getValue());
                }
                put(ordered);
            }
        }
        Map<String, Object> fileMeta = Json.map(root.get("meta"));
        meta = fileMeta != null ? fileMeta : new LinkedHashMap<>();
        under = null;
    }

    private Catalogue(Catalogue under) {
        this.meta = under.meta;
        this.under = under;
    }

    /** A view that reads this catalogue and keeps what is put into it to itself (for a dry run). */
    Catalogue overlay() {
        return new Catalogue(this);
    }

    /** Reads the data file at path, or the module's own catalogue.json when path is null or empty. */
    static Catalogue load(String path) throws IOException {
        String text;
        if (path == null || path.isEmpty()) {
            try (InputStream in = Catalogue.class.getResourceAsStream("/" + DEFAULT_RESOURCE)) {
                if (in == null) {
                    throw new IOException(DEFAULT_RESOURCE + " is not on the class path");
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            text = Files.readString(Path.of(path));
        }
        Map<String, Object> root = Json.map(Json.parse(text));
        if (root == null) {
            throw new IOException("The data file is not a JSON object");
        }
        return new Catalogue(root);
    }

    private static String key(String type) {
        return type.toLowerCase(Locale.ROOT);
    }

    /** The value of a setting in the data file's meta, or the fallback. */
    synchronized Object setting(String name, Object fallback) {
        Object value = meta.get(name);
        return value != null ? value : fallback;
    }

    /** All resources of a type, in file order and then in the order they were posted. */
    synchronized List<Map<String, Object>> all(String type) {
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>();
        if (under != null) {
            for (Map<String, Object> resource : under.all(type)) {
                merged.put(String.valueOf(resource.get("id")), resource);
            }
        }
        Map<String, Map<String, Object>> resources = byType.get(key(type));
        if (resources != null) {
            merged.putAll(resources);
        }
        return new ArrayList<>(merged.values());
    }

    synchronized Map<String, Object> find(String type, String id) {
        if (type == null || id == null) {
            return null;
        }
        Map<String, Map<String, Object>> resources = byType.get(key(type));
        Map<String, Object> resource = resources == null ? null : resources.get(id);
        return resource == null && under != null ? under.find(type, id) : resource;
    }

    /** Adds or replaces a resource (same type and id). */
    synchronized void put(Map<String, Object> resource) {
        byType.computeIfAbsent(key(String.valueOf(resource.get("type"))), t -> new LinkedHashMap<>())
                .put(String.valueOf(resource.get("id")), resource);
    }

    /** One more than the largest numeric id of the type (1 for a type with none). */
    synchronized String nextId(String type) {
        long max = 0;
        for (Map<String, Object> resource : all(type)) {
            try {
                max = Math.max(max, Long.parseLong(String.valueOf(resource.get("id"))));
            } catch (NumberFormatException notNumeric) {
                // Ids that are not numbers take no part in the count.
            }
        }
        return String.valueOf(max + 1);
    }
}
