/*
 * A stand-in for the print API server, for local runs and tests.
 * The JSON:API query of a request: include (a comma list of "Type.relationship", spaces and line
 * breaks around each entry ignored), filter[name] (comma lists; a missing "]" is forgiven),
 * sort ("-" for descending) and page[limit] / page[offset].
 */
package com.zenvatia.printicularandroid.printserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Query {

    /** Parameters in request order; a name given twice keeps both values. */
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    Query(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "Invalid query", "Bad percent-encoding in " + text);
        }
    }

    String first(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> commaList(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /** The include entries, each "Type.relationship" as sent. */
    Set<String> include() {
        Set<String> include = new LinkedHashSet<>();
        List<String> values = params.get("include");
        if (values != null) {
            for (String value : values) {
                include.addAll(commaList(value));
            }
        }
        return include;
    }

    /** filter[name] -> its values, for every filter that has at least one value. */
    Map<String, List<String>> filters() {
        Map<String, List<String>> filters = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            String name = param.getKey();
            if (!name.startsWith("filter[")) {
                continue;
            }
            String field = name.substring("filter[".length());
            if (field.endsWith("]")) {
                field = field.substring(0, field.length() - 1);
            }
            List<String> values = new ArrayList<>();
            for (String value : param.getValue()) {
                values.addAll(commaList(value));
            }
            if (!field.isEmpty() && !values.isEmpty()) {
                filters.computeIfAbsent(field, f -> new ArrayList<>()).addAll(values);
            }
        }
        return filters;
    }

    List<String> sort() {
        return commaList(first("sort"));
    }

    /** page[name] as a number, or the fallback when absent; an invalid number is a bad request. */
    int page(String name, int fallback) {
        String value = first("page[" + name + "]");
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Invalid page[" + name + "]", "Not a whole number: " + value);
        }
    }

    /** The query again, with one parameter replaced (or added), encoded for a link. */
    String with(String name, String value) {
        StringBuilder query = new StringBuilder();
        boolean replaced = false;
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            if (param.getKey().equals(name)) {
                append(query, name, value);
                replaced = true;
                continue;
            }
            if (param.getKey().equals("include")) {
                append(query, "include", String.join(",", include()));
                continue;
            }
            for (String v : param.getValue()) {
                append(query, param.getKey(), v);
            }
        }
        if (!replaced) {
            append(query, name, value);
        }
        return query.toString();
    }

    private static void append(StringBuilder query, String name, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(value));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("%5B", "[").replace("%5D", "]")
                .replace("%2C", ",").replace("+", "%20");
    }
}
