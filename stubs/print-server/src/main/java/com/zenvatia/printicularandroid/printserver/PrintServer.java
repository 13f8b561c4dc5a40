/*
 * A stand-in for the print API server, for local runs and tests.
 * Serves the v2 client API of PrinticularService as JSON:API (application/vnd.api+json) from the data
 * file (see Catalogue), on localhost only. Filters, sort order, paging and includes are computed from
 * each request; posted push-notification tokens and orders are kept in memory and can be read back.
 *
 * Tests: String baseUrl = server.start(0) (0 = a free port), then server.stop().
 */
package com.zenvatia.printicularandroid.printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PrintServer {

    /** The port a person's start uses unless told otherwise (see Main). */
    public static final int DEFAULT_PORT = 8089;

    static final String MEDIA_TYPE = "application/vnd.api+json";
    /** Written in the data file where a URL must point at this server; replaced when served. */
    static final String BASE_URL_PLACEHOLDER = "${baseUrl}";

    /** Collections served at GET path (list) and GET path/{id} (one), with their resource type. */
    private static final Map<String, String> COLLECTIONS = new LinkedHashMap<>();

    static {
        COLLECTIONS.put("v2/client/product-templates", "ProductTemplate");
        COLLECTIONS.put("v2/client/product-templates/tags", "ProductTemplateGroupTag");
        COLLECTIONS.put("v2/client/stores/search", "Store");
        COLLECTIONS.put("v2/client/content", "content");
        COLLECTIONS.put("v2/client/push-notification-token", "PushNotificationToken");
        COLLECTIONS.put("v2/client/orders", "Order");
    }

    /** Paths served to POST only. */
    private static final Set<String> POST_PATHS = Set.of("v2/client/orders/place", "v2/client/orders/create",
            "v2/client/orders/dryrun");

    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final Pattern RATIO = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(?:[x:/]\\s*(\\d+(?:\\.\\d+)?))?\\s*");

    private final Catalogue catalogue;
    private final Object postLock = new Object();
    private HttpServer server;
    private ExecutorService executor;
    private boolean logRequests;

    /** A server on the module's own catalogue.json. */
    public PrintServer() throws IOException {
        this(null);
    }

    /** A server on the given data file (null or empty: the module's own catalogue.json). */
    public PrintServer(String dataFile) throws IOException {
        catalogue = Catalogue.load(dataFile);
    }

    /** Prints one line per request to standard error. */
    public PrintServer logRequests(boolean log) {
        logRequests = log;
        return this;
    }

    /** Starts on localhost at the port (0: a free one) and returns the base URL, ending in "/". */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started at " + baseUrl());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "print-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("Not started");
        }
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String contentType = MEDIA_TYPE;
        String host = exchange.getRequestHeaders().getFirst("Host");
        String origin = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Query query = new Query(exchange.getRequestURI().getRawQuery());
            Request request = new Request(exchange, path, query, origin);
            if (path.startsWith("images/") || path.startsWith("fonts/") || path.startsWith("pages/")) {
                Asset asset = path.startsWith("images/") ? Assets.image(path.substring(7), query)
                        : path.startsWith("fonts/") ? Assets.font(path.substring(6)) : Assets.page(path.substring(6));
                status = 200;
                body = asset.bytes;
                contentType = asset.contentType;
            } else {
                Reply reply = route(request);
                status = reply.status;
                if (reply.location != null) {
                    exchange.getResponseHeaders().set("Location", reply.location);
                }
                body = Json.write(reply.document).replace(BASE_URL_PLACEHOLDER, origin)
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiException e) {
            status = e.status;
            body = Json.write(Documents.error(e.status, e.title, e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException e) {
            status = 500;
            body = Json.write(Documents.error(500, "Server error", String.valueOf(e)))
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (logRequests) {
            System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static final class Request {
        final HttpExchange exchange;
        final String path;
        final Query query;
        final String origin;

        Request(HttpExchange exchange, String path, Query query, String origin) {
            this.exchange = exchange;
            this.path = path;
            this.query = query;
            this.origin = origin;
        }

        String method() {
            return exchange.getRequestMethod();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String selfUrl() {
            return origin + "/" + path;
        }
    }

    private static final class Reply {
        final int status;
        final Map<String, Object> document;
        String location;

        Reply(int status, Map<String, Object> document) {
            this.status = status;
            this.document = document;
        }
    }

    private Reply route(Request request) throws IOException {
        String path = request.path;
        boolean get = "GET".equals(request.method()) || "HEAD".equals(request.method());
        boolean post = "POST".equals(request.method());
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        if (get) {
            switch (path) {
                case "":
                    return new Reply(200, index());
                case "v2/client":
                    return new Reply(200, one(request, "Client"));
                case "v2/client/version":
                    return new Reply(200, one(request, "Version"));
                case "v2/client/country-by-filters":
                    return new Reply(200, clientByCountry(request));
                case "v2/client/product-lists":
                    return new Reply(200, productLists(request));
                default:
                    if (POST_PATHS.contains(path)) {
                        break;
                    }
                    if (COLLECTIONS.containsKey(path)) {
                        return new Reply(200, list(request, COLLECTIONS.get(path)));
                    }
                    if (COLLECTIONS.containsKey(parent)) {
                        return new Reply(200, byId(request, COLLECTIONS.get(parent), path.substring(slash + 1)));
                    }
            }
        } else if (post) {
            switch (path) {
                case "v2/client/push-notification-token":
                    return registerToken(request);
                case "v2/client/orders/place":
                    return order(request, "placed", true);
                case "v2/client/orders/create":
                    return order(request, "created", true);
                case "v2/client/orders/dryrun":
                    return order(request, "dryrun", false);
                default:
                    break;
            }
        }
        if (isKnownPath(path)) {
            throw new ApiException(405, "Method not allowed", request.method() + " is not served at /" + path);
        }
        throw new ApiException(404, "Not found", "No endpoint at /" + path);
    }

    private static boolean isKnownPath(String path) {
        return path.isEmpty() || path.equals("v2/client") || path.equals("v2/client/version")
                || path.equals("v2/client/country-by-filters") || path.equals("v2/client/product-lists")
                || POST_PATHS.contains(path) || COLLECTIONS.containsKey(path);
    }

    /** GET /: what is served here, for a person looking. */
    private Map<String, Object> index() {
        Map<String, Object> document = Documents.document(catalogue, new ArrayList<>(), Set.of());
        List<Object> endpoints = new ArrayList<>(List.of(
                "GET /v2/client", "GET /v2/client/version", "GET /v2/client/country-by-filters/",
                "GET /v2/client/product-lists", "GET /v2/client/content/{id}",
                "POST /v2/client/push-notification-token", "GET /v2/client/push-notification-token/{id}",
                "POST /v2/client/orders/place", "POST /v2/client/orders/dryrun", "POST /v2/client/orders/create",
                "GET /v2/client/orders/{id}", "GET /fonts/{file}.ttf", "GET /images/{name}.png", "GET /pages/{name}.html"));
        for (String collection : COLLECTIONS.keySet()) {
            endpoints.add("GET /" + collection);
        }
        Json.map(document.get("meta")).put("endpoints", endpoints);
        return document;
    }

    // ---- GET

    /** The first resource of the type that passes the filters. */
    private Map<String, Object> one(Request request, String type) {
        List<Map<String, Object>> resources = filter(type, catalogue.all(type), request.query.filters());
        if (resources.isEmpty()) {
            throw new ApiException(404, "Not found", "No " + type + " matches " + request.query.filters());
        }
        Map<String, Object> document =
                Documents.document(catalogue, Json.copy(resources.get(0)), request.query.include());
        Json.map(document.get("links")).put("self", request.selfUrl());
        return document;
    }

    private Map<String, Object> byId(Request request, String type, String id) {
        Map<String, Object> resource = catalogue.find(type, id);
        if (resource == null) {
            throw new ApiException(404, "Not found", "No " + type + " with id " + id);
        }
        Map<String, Object> document = Documents.document(catalogue, Json.copy(resource), request.query.include());
        Json.map(document.get("links")).put("self", request.selfUrl());
        return document;
    }

    private Map<String, Object> list(Request request, String type) {
        return listOf(request, filter(type, catalogue.all(type), request.query.filters()));
    }

    /** Sorts (unless the filters already ordered them and no sort is asked), pages, includes. */
    private Map<String, Object> listOf(Request request, List<Map<String, Object>> resources) {
        Documents.sort(resources, request.query.sort());
        Map<String, Object> links = new LinkedHashMap<>();
        Map<String, Object> meta = new LinkedHashMap<>();
        String rawQuery = request.exchange.getRequestURI().getRawQuery();
        links.put("self", request.selfUrl() + (rawQuery != null ? "?" + rawQuery : ""));
        List<Map<String, Object>> page = Documents.page(resources, request.query, request.selfUrl(), links, meta);
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> resource : page) {
            data.add(Json.copy(resource));
        }
        Map<String, Object> document = Documents.document(catalogue, data, request.query.include());
        Json.map(document.get("links")).putAll(links);
        Json.map(document.get("meta")).putAll(meta);
        return document;
    }

    /**
     * The client by slug and country: its clientRegions narrowed to the regions of filter[countryCode]
     * (no such region: 404), its defaultClientRegion moved into them, and its clientProducts narrowed to
     * products tagged with one of filter[productTags]. The X-Capabilities header is echoed in meta.
     */
    private Map<String, Object> clientByCountry(Request request) {
        Map<String, List<String>> filters = new LinkedHashMap<>(request.query.filters());
        List<String> countryCodes = filters.remove("countryCode");
        List<String> productTags = filters.remove("productTags");
        Map<String, Object> client = null;
        for (Map<String, Object> candidate : filter("Client", catalogue.all("Client"), filters)) {
            Map<String, Object> copy = Json.copy(candidate);
            if (countryCodes != null) {
                List<Map<String, Object>> regions = new ArrayList<>();
                for (Map<String, Object> region : Resources.related(catalogue, copy, "clientRegions")) {
                    if (Resources.matches(catalogue, region, "countryCode", countryCodes)) {
                        regions.add(region);
                    }
                }
                if (regions.isEmpty()) {
                    continue;
                }
                Resources.setLinkage(copy, "clientRegions", regions);
                List<Map<String, Object>> defaults = Resources.related(catalogue, copy, "defaultClientRegion");
                if (defaults.isEmpty() || !regions.contains(defaults.get(0))) {
                    Resources.setLinkage(copy, "defaultClientRegion", regions.subList(0, 1));
                }
            }
            if (productTags != null) {
                List<Map<String, Object>> kept = new ArrayList<>();
                for (Map<String, Object> clientProduct : Resources.related(catalogue, copy, "clientProducts")) {
                    for (Map<String, Object> product : Resources.related(catalogue, clientProduct, "product")) {
                        if (Resources.matches(catalogue, product, "productTags", productTags)) {
                            kept.add(clientProduct);
                            break;
                        }
                    }
                }
                Resources.setLinkage(copy, "clientProducts", kept);
            }
            client = copy;
            break;
        }
        if (client == null) {
            throw new ApiException(404, "Not found", "No client matches " + request.query.filters());
        }
        Map<String, Object> document = Documents.document(catalogue, client, request.query.include());
        Json.map(document.get("links")).put("self", request.selfUrl());
        String capabilities = request.header("X-Capabilities");
        if (capabilities != null) {
            Json.map(document.get("meta")).put("capabilities", capabilities);
        }
        return document;
    }

    /**
     * With filter[countryCode]: the ClientRegionProductLists of that country (each pointing at its
     * productList). Without: every ProductList.
     */
    private Map<String, Object> productLists(Request request) {
        Map<String, List<String>> filters = request.query.filters();
        String type = filters.containsKey("countryCode") ? "ClientRegionProductList" : "ProductList";
        return listOf(request, filter(type, catalogue.all(type), filters));
    }

    // ---- filters

    /** Applies every filter; see Resources.fieldValues for what a plain filter[name] compares with. */
    private List<Map<String, Object>> filter(String type, List<Map<String, Object>> resources,
                                             Map<String, List<String>> filters) {
        List<Map<String, Object>> result = new ArrayList<>(resources);
        Map<String, List<String>> plain = new LinkedHashMap<>(filters);
        if ("ProductTemplate".equals(type)) {
            List<String> tolerance = plain.remove("variantAspectRatioTolerance");
            for (String ratioFilter : new String[]{"ratio", "variantAspectRatio"}) {
                List<String> ratios = plain.remove(ratioFilter);
                if (ratios != null) {
                    result.removeIf(t -> !hasVariantRatio(t, ratios, tolerance, ratioFilter));
                }
            }
        } else if ("ProductTemplateGroupTag".equals(type)) {
            // On the tags themselves, filter[tags] names the tags wanted.
            List<String> names = plain.remove("tags");
            if (names != null) {
                plain.put("name", names);
            }
        } else if ("Store".equals(type)) {
            List<String> location = plain.remove("location");
            if (location != null) {
                result = nearLocation(result, String.join(",", location));
            }
        }
        for (Map.Entry<String, List<String>> filter : plain.entrySet()) {
            result.removeIf(resource -> !Resources.matches(catalogue, resource, filter.getKey(), filter.getValue()));
        }
        return result;
    }

    /**
     * True when a variant's aspect ratio (its aspectRatio, else its first page's width over height) is
     * within the tolerance of one of the wanted ratios ("1.5", "0.667", "4x6", "4:6"); the orientation
     * does not count, so 4x6 and 6x4 match alike.
     */
    private boolean hasVariantRatio(Map<String, Object> template, List<String> wanted, List<String> tolerances,
                                    String filterName) {
        double tolerance = tolerances == null || tolerances.isEmpty()
                ? number(catalogue.setting("ratioTolerance", 0.01), "ratioTolerance")
                : number(tolerances.get(0), "filter[variantAspectRatioTolerance]");
        List<Object> variants = Json.list(Resources.attributes(template).get("variants"));
        if (variants == null) {
            return false;
        }
        for (Object element : variants) {
            Map<String, Object> variant = Json.map(element);
            Double ratio = variant == null ? null : variantRatio(variant);
            if (ratio == null) {
                continue;
            }
            for (String value : wanted) {
                Double want = ratio(value);
                if (want == null) {
                    throw new ApiException(400, "Invalid filter[" + filterName + "]",
                            "Not a ratio (like 1.5 or 4x6): " + value);
                }
                if (Math.abs(want - ratio) <= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Double variantRatio(Map<String, Object> variant) {
        Object aspectRatio = variant.get("aspectRatio");
        if (aspectRatio != null) {
            return ratio(String.valueOf(aspectRatio));
        }
        List<Object> pages = Json.list(variant.get("pages"));
        Map<String, Object> page = pages == null || pages.isEmpty() ? null : Json.map(pages.get(0));
        if (page == null || !(page.get("width") instanceof Number) || !(page.get("height") instanceof Number)) {
            return null;
        }
        return normalise(((Number) page.get("width")).doubleValue() / ((Number) page.get("height")).doubleValue());
    }

    /** A ratio as long side over short side (at least 1), or null when the text is no ratio. */
    private static Double ratio(String text) {
        Matcher matcher = RATIO.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        double a = Double.parseDouble(matcher.group(1));
        double b = matcher.group(2) != null ? Double.parseDouble(matcher.group(2)) : 1.0;
        return a <= 0 || b <= 0 ? null : normalise(a / b);
    }

    private static double normalise(double ratio) {
        return ratio < 1 ? 1 / ratio : ratio;
    }

    private static double number(Object value, String name) {
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Invalid " + name, "Not a number: " + value);
        }
    }

    /**
     * Stores near a location. "lat,lng": the stores within the radius (meta storeSearchRadiusKm of the
     * data file) by their latitude/longitude, nearest first, each with meta.distanceKm. Other text: the
     * stores with an attribute containing it (a postcode, a city).
     */
    private List<Map<String, Object>> nearLocation(List<Map<String, Object>> stores, String location) {
        List<Map<String, Object>> result = new ArrayList<>();
        Matcher matcher = LAT_LNG.matcher(location);
        if (!matcher.matches()) {
            String text = location.trim().toLowerCase(Locale.ROOT);
            for (Map<String, Object> store : stores) {
                for (Object value : Resources.attributes(store).values()) {
                    if (value instanceof String && ((String) value).toLowerCase(Locale.ROOT).contains(text)) {
                        result.add(store);
                        break;
                    }
                }
            }
            return result;
        }
        double lat = Double.parseDouble(matcher.group(1));
        double lng = Double.parseDouble(matcher.group(2));
        double radius = number(catalogue.setting("storeSearchRadiusKm", 50), "storeSearchRadiusKm");
        Map<Map<String, Object>, Double> distances = new LinkedHashMap<>();
        for (Map<String, Object> store : stores) {
            Object storeLat = Resources.attributes(store).get("latitude");
            Object storeLng = Resources.attributes(store).get("longitude");
            if (storeLat instanceof Number && storeLng instanceof Number) {
                double km = distanceKm(lat, lng, ((Number) storeLat).doubleValue(), ((Number) storeLng).doubleValue());
                if (km <= radius) {
                    Map<String, Object> copy = Json.copy(store);
                    Map<String, Object> meta = Json.map(copy.get("meta"));
                    if (meta == null) {
                        meta = new LinkedHashMap<>();
                        copy.put("meta", meta);
                    }
                    meta.put("distanceKm", BigDecimal.valueOf(km).setScale(1, RoundingMode.HALF_UP));
                    distances.put(copy, km);
                    result.add(copy);
                }
            }
        }
        result.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        return result;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- POST

    private static Map<String, Object> readDocument(Request request) throws IOException {
        String text;
        try (InputStream in = request.exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, Object> document;
        try {
            document = Json.map(Json.parse(text));
        } catch (IOException | RuntimeException e) {
            throw new ApiException(400, "Invalid JSON", String.valueOf(e.getMessage()));
        }
        if (document == null || Json.map(document.get("data")) == null) {
            throw new ApiException(400, "Invalid document", "The body must be a JSON:API document with one resource as data");
        }
        return document;
    }

    private static Map<String, Object> primary(Map<String, Object> document, String type) {
        Map<String, Object> posted = Json.copy(Json.map(document.get("data")));
        if (!type.equalsIgnoreCase(String.valueOf(posted.get("type")))) {
            throw new ApiException(409, "Conflict", "The resource type must be " + type + ", not " + posted.get("type"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("id", null);
        data.putAll(posted);
        data.put("type", type);
        Resources.attributes(data);
        return data;
    }

    /**
     * Stores a push-notification token (attributes token, deviceId, platform). A device that registers
     * again keeps its resource and id (200); a new one gets an id (201).
     */
    private Reply registerToken(Request request) throws IOException {
        Map<String, Object> data = primary(readDocument(request), "PushNotificationToken");
        Object token = Resources.attributes(data).get("token");
        if (!(token instanceof String) || ((String) token).isBlank()) {
            throw new ApiException(422, "Unprocessable entity", "attributes.token is required");
        }
        Object deviceId = Resources.attributes(data).get("deviceId");
        synchronized (postLock) {
            Map<String, Object> existing = null;
            for (Map<String, Object> stored : catalogue.all("PushNotificationToken")) {
                Object storedDevice = Resources.attributes(stored).get("deviceId");
                if (deviceId != null ? deviceId.equals(storedDevice) : token.equals(Resources.attributes(stored).get("token"))) {
                    existing = stored;
                }
            }
            data.put("id", existing != null ? Resources.id(existing) : catalogue.nextId("PushNotificationToken"));
            Resources.attributes(data).put("updatedAt", Instant.now().toString());
            catalogue.put(data);
            Reply reply = new Reply(existing != null ? 200 : 201,
                    Documents.document(catalogue, Json.copy(data), request.query.include()));
            reply.location = request.origin + "/v2/client/push-notification-token/" + Resources.id(data);
            Json.map(reply.document.get("links")).put("self", reply.location);
            return reply;
        }
    }

    /**
     * An order: its line items (posted as included resources or already stored) each priced from its
     * product's prices in the order's currency (the first price's currency when the order names none),
     * freight from the printServiceShippingMethod's price, totals computed. place and create store the
     * order with its posted resources; dryrun stores nothing.
     */
    private Reply order(Request request, String status, boolean store) throws IOException {
        Map<String, Object> document = readDocument(request);
        Map<String, Object> order = primary(document, "Order");
        synchronized (postLock) {
            // Posted resources first get ids; "lid" (local id) links are turned into those ids.
            Map<String, Map<String, Object>> posted = new LinkedHashMap<>();
            Map<String, String> localIds = new LinkedHashMap<>();
            List<Map<String, Object>> newResources = new ArrayList<>();
            List<Object> included = Json.list(document.get("included"));
            Map<String, Long> nextIds = new LinkedHashMap<>();
            for (Object element : included != null ? included : List.of()) {
                Map<String, Object> resource = Json.copy(Json.map(element));
                if (resource == null || resource.get("type") == null) {
                    throw new ApiException(400, "Invalid document", "An included resource has no type");
                }
                if (resource.get("id") == null) {
                    String type = Resources.type(resource);
                    long id = nextIds.computeIfAbsent(type.toLowerCase(Locale.ROOT),
                            t -> Long.parseLong(catalogue.nextId(type)));
                    nextIds.put(type.toLowerCase(Locale.ROOT), id + 1);
                    resource.put("id", String.valueOf(id));
                    if (resource.get("lid") != null) {
                        localIds.put(type.toLowerCase(Locale.ROOT) + "/" + resource.remove("lid"), String.valueOf(id));
                    }
                    newResources.add(resource);
                } else {
                    resource.put("id", String.valueOf(resource.get("id")));
                    if (catalogue.find(Resources.type(resource), Resources.id(resource)) == null) {
                        newResources.add(resource);
                    }
                }
                posted.put(Resources.key(resource), resource);
            }
            order.put("id", catalogue.nextId("Order"));
            List<Map<String, Object>> all = new ArrayList<>(posted.values());
            all.add(order);
            for (Map<String, Object> resource : all) {
                resolveLocalIds(resource, localIds);
            }

            List<Map<String, Object>> lineItems = new ArrayList<>();
            for (Map<String, Object> lineItem : relatedOf(order, "lineItems", posted)) {
                if (!posted.containsKey(Resources.key(lineItem))) {
                    // A stored line item is priced anew on a copy, which this order stores.
                    lineItem = Json.copy(lineItem);
                    posted.put(Resources.key(lineItem), lineItem);
                    newResources.add(lineItem);
                }
                lineItems.add(lineItem);
            }
            if (lineItems.isEmpty()) {
                throw new ApiException(422, "Unprocessable entity", "The order has no lineItems");
            }
            for (String must : new String[]{"printService", "store", "printServiceShippingMethod"}) {
                if (Resources.linkage(order, must).size() > relatedOf(order, must, posted).size()) {
                    throw new ApiException(422, "Unprocessable entity", "Unknown " + must + " " + Resources.linkage(order, must));
                }
            }
            Map<String, Object> attributes = Resources.attributes(order);
            String currency = attributes.get("currency") == null ? null : String.valueOf(attributes.get("currency"));
            BigDecimal subtotal = BigDecimal.ZERO;
            for (Map<String, Object> lineItem : lineItems) {
                Map<String, Object> product = lineItemProduct(lineItem, posted);
                Object quantityValue = Resources.attributes(lineItem).getOrDefault("quantity", 1);
                long quantity = quantityValue instanceof Number ? ((Number) quantityValue).longValue() : 0;
                if (quantity < 1) {
                    throw new ApiException(422, "Unprocessable entity",
                            "LineItem " + Resources.id(lineItem) + " quantity must be 1 or more");
                }
                Map<String, Object> price = priceOf(product, currency);
                if (currency == null) {
                    currency = String.valueOf(Resources.attributes(price).get("currency"));
                }
                BigDecimal unit = new BigDecimal(String.valueOf(Resources.attributes(price).get("price")));
                BigDecimal lineTotal = unit.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
                Map<String, Object> lineAttributes = Resources.attributes(lineItem);
                lineAttributes.put("quantity", quantity);
                lineAttributes.put("price", unit);
                lineAttributes.put("total", lineTotal);
                lineAttributes.put("currency", currency);
                subtotal = subtotal.add(lineTotal);
            }
            BigDecimal freight = BigDecimal.ZERO;
            for (Map<String, Object> method : relatedOf(order, "printServiceShippingMethod", posted)) {
                Object price = Resources.attributes(method).get("price");
                if (price instanceof Number) {
                    freight = new BigDecimal(price.toString());
                }
            }
            attributes.put("currency", currency);
            attributes.put("subtotal", subtotal.setScale(2, RoundingMode.HALF_UP));
            attributes.put("freightTotal", freight.setScale(2, RoundingMode.HALF_UP));
            attributes.put("total", subtotal.add(freight).setScale(2, RoundingMode.HALF_UP));
            attributes.put("status", status);
            attributes.put("createdAt", Instant.now().toString());

            if (store) {
                for (Map<String, Object> resource : newResources) {
                    catalogue.put(resource);
                }
                catalogue.put(order);
                Map<String, Object> reply = Documents.document(catalogue, Json.copy(order), request.query.include());
                Reply created = new Reply(201, reply);
                created.location = request.origin + "/v2/client/orders/" + Resources.id(order);
                Json.map(reply.get("links")).put("self", created.location);
                return created;
            }
            // A dry run answers from a throwaway view: the catalogue plus what was posted.
            return new Reply(200, dryRunDocument(order, newResources, request.query.include()));
        }
    }

    private Map<String, Object> dryRunDocument(Map<String, Object> order, List<Map<String, Object>> posted,
                                               Set<String> include) {
        Catalogue view = catalogue.overlay();
        for (Map<String, Object> resource : posted) {
            view.put(resource);
        }
        view.put(order);
        return Documents.document(view, Json.copy(order), include);
    }

    private List<Map<String, Object>> relatedOf(Map<String, Object> resource, String relationship,
                                                Map<String, Map<String, Object>> posted) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> identifier : Resources.linkage(resource, relationship)) {
            String type = String.valueOf(identifier.get("type"));
            String id = String.valueOf(identifier.get("id"));
            Map<String, Object> target = posted.get(type.toLowerCase(Locale.ROOT) + "/" + id);
            if (target == null) {
                target = catalogue.find(type, id);
            }
            if (target != null) {
                result.add(target);
            }
        }
        return result;
    }

    private Map<String, Object> lineItemProduct(Map<String, Object> lineItem, Map<String, Map<String, Object>> posted) {
        List<Map<String, Object>> products = relatedOf(lineItem, "product", posted);
        Object productId = Resources.attributes(lineItem).get("productId");
        if (products.isEmpty() && productId != null) {
            Map<String, Object> product = catalogue.find("Product", String.valueOf(productId));
            if (product != null) {
                products.add(product);
            }
        }
        if (products.isEmpty()) {
            throw new ApiException(422, "Unprocessable entity", "LineItem " + Resources.id(lineItem)
                    + " names no known product (" + Resources.linkage(lineItem, "product") + ", productId " + productId + ")");
        }
        if (Resources.linkage(lineItem, "product").isEmpty()) {
            Resources.setLinkage(lineItem, "product", products.subList(0, 1));
        }
        return products.get(0);
    }

    private Map<String, Object> priceOf(Map<String, Object> product, String currency) {
        for (Map<String, Object> price : Resources.related(catalogue, product, "prices")) {
            Object value = Resources.attributes(price).get("price");
            Object priceCurrency = Resources.attributes(price).get("currency");
            if (value instanceof Number && (currency == null || currency.equalsIgnoreCase(String.valueOf(priceCurrency)))) {
                return price;
            }
        }
        throw new ApiException(422, "Unprocessable entity", "Product " + Resources.id(product)
                + " has no price" + (currency != null ? " in " + currency : ""));
    }

    private static void resolveLocalIds(Map<String, Object> resource, Map<String, String> localIds) {
        for (Object rel : Resources.relationships(resource).values()) {
            Map<String, Object> relationship = Json.map(rel);
            Object data = relationship == null ? null : relationship.get("data");
            List<Object> identifiers = data instanceof List ? Json.list(data) : data == null ? List.of() : List.of(data);
            for (Object element : identifiers) {
                Map<String, Object> identifier = Json.map(element);
                if (identifier != null && identifier.get("id") == null && identifier.get("lid") != null) {
                    String id = localIds.get(String.valueOf(identifier.get("type")).toLowerCase(Locale.ROOT)
                            + "/" + identifier.get("lid"));
                    if (id != null) {
                        identifier.remove("lid");
                        identifier.put("id", id);
                    }
                }
            }
        }
    }
}
