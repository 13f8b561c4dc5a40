/*
 * A stand-in for the print API server, for local runs and tests.
 * JSON:API documents: primary data, the included resources that the request's include list names,
 * sort order, paging with links, and error documents.
 *
 * Include entries name "Type.relationship": every resource of that type in the document (primary or
 * already included) has the targets of that relationship included, until nothing new is added. A
 * primary resource also has those relationships included whose targets are of a type that the list
 * names, so a list that starts at "ProductList." still reaches the product lists that the primary
 * resources point at.
 */
package com.zenvatia.printicularandroid.printserver;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Documents {

    private Documents() {
    }

    /** A document whose data is one resource (or null) or a list of resources. */
    static Map<String, Object> document(Catalogue catalogue, Object data, Set<String> include) {
        List<Map<String, Object>> primary = new ArrayList<>();
        if (data instanceof Map) {
            primary.add(Json.map(data));
        } else if (data instanceof List) {
            for (Object element : Json.list(data)) {
                primary.add(Json.map(element));
            }
        }
        Map<String, Object> document = new LinkedHashMap<>();
        Map<String, Object> jsonapi = new LinkedHashMap<>();
        jsonapi.put("version", "1.0");
        document.put("jsonapi", jsonapi);
        document.put("data", data);
        document.put("included", included(catalogue, primary, include));
        document.put("links", new LinkedHashMap<String, Object>());
        document.put("meta", new LinkedHashMap<String, Object>());
        return document;
    }

    private static List<Map<String, Object>> included(Catalogue catalogue, List<Map<String, Object>> primary,
                                                      Set<String> include) {
        Set<String> rules = new LinkedHashSet<>();
        Set<String> namedTypes = new LinkedHashSet<>();
        for (String entry : include) {
            int dot = entry.indexOf('.');
            if (dot > 0 && dot < entry.length() - 1) {
                rules.add(entry.toLowerCase(Locale.ROOT));
                namedTypes.add(entry.substring(0, dot).toLowerCase(Locale.ROOT));
            }
        }
        Set<String> seen = new LinkedHashSet<>();
        for (Map<String, Object> resource : primary) {
            seen.add(Resources.key(resource));
        }
        Map<String, Map<String, Object>> included = new LinkedHashMap<>();
        Deque<Map<String, Object>> queue = new ArrayDeque<>(primary);
        Set<String> primaryKeys = new LinkedHashSet<>(seen);
        while (!queue.isEmpty()) {
            Map<String, Object> resource = queue.poll();
            boolean isPrimary = primaryKeys.contains(Resources.key(resource));
            String type = Resources.type(resource).toLowerCase(Locale.ROOT);
            for (String relationship : Resources.relationships(resource).keySet()) {
                boolean byRule = rules.contains(type + "." + relationship.toLowerCase(Locale.ROOT));
                for (Map<String, Object> target : Resources.related(catalogue, resource, relationship)) {
                    boolean byType = isPrimary
                            && namedTypes.contains(Resources.type(target).toLowerCase(Locale.ROOT));
                    if ((byRule || byType) && seen.add(Resources.key(target))) {
                        included.put(Resources.key(target), target);
                        queue.add(target);
                    }
                }
            }
        }
        return new ArrayList<>(included.values());
    }

    /** Sorts by the JSON:API sort fields (attributes, or "id"); missing values go last either way. */
    static void sort(List<Map<String, Object>> resources, List<String> fields) {
        if (fields.isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> order = null;
        for (String field : fields) {
            boolean descending = field.startsWith("-");
            String name = descending ? field.substring(1) : field;
            Comparator<Map<String, Object>> byField = (a, b) -> {
                Object va = sortValue(a, name);
                Object vb = sortValue(b, name);
                if (va == null || vb == null) {
                    return va == null ? (vb == null ? 0 : 1) : -1;
                }
                int result = compare(va, vb);
                return descending ? -result : result;
            };
            order = order == null ? byField : order.thenComparing(byField);
        }
        resources.sort(order);
    }

    private static Object sortValue(Map<String, Object> resource, String name) {
        return "id".equals(name) ? Resources.id(resource) : Resources.attributes(resource).get(name);
    }

    /** Numbers (or texts that are numbers, such as ids) by value, other texts ignoring case. */
    private static int compare(Object a, Object b) {
        BigDecimal na = decimal(a);
        BigDecimal nb = decimal(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
        return null;
    }

    /**
     * Cuts one page (page[offset], page[limit]; no limit or a limit under 1 gives the rest) and puts
     * the paging links (absolute, carrying the same query) and the total count into the document.
     */
    static List<Map<String, Object>> page(List<Map<String, Object>> resources, Query query, String selfUrl,
                                          Map<String, Object> links, Map<String, Object> meta) {
        int total = resources.size();
        int offset = query.page("offset", 0);
        int limit = query.page("limit", 0);
        if (offset < 0) {
            throw new ApiException(400, "Invalid page[offset]", "page[offset] must not be negative");
        }
        int end = limit > 0 ? Math.min(total, offset + limit) : total;
        List<Map<String, Object>> page = offset >= total
                ? new ArrayList<>() : new ArrayList<>(resources.subList(offset, end));
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("offset", offset);
        paging.put("limit", limit > 0 ? limit : total);
        paging.put("total", total);
        meta.put("total", total);
        meta.put("page", paging);
        if (limit > 0) {
            links.put("first", selfUrl + "?" + query.with("page[offset]", "0"));
            links.put("prev", offset > 0
                    ? selfUrl + "?" + query.with("page[offset]", String.valueOf(Math.max(0, offset - limit))) : null);
            links.put("next", end < total
                    ? selfUrl + "?" + query.with("page[offset]", String.valueOf(end)) : null);
            int lastOffset = total == 0 ? 0 : ((total - 1) / limit) * limit;
            links.put("last", selfUrl + "?" + query.with("page[offset]", String.valueOf(lastOffset)));
        } else {
            links.put("next", null);
        }
        return page;
    }

    static Map<String, Object> error(int status, String title, String detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", String.valueOf(status));
        error.put("title", title);
        error.put("detail", detail);
        List<Object> errors = new ArrayList<>();
        errors.add(error);
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("errors", errors);
        return document;
    }
}
