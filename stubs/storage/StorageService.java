/*
 * Stand-in for the mobile backend's storage service, which can't be had here: a small in-memory
 * server of the service's wire contract, for the tests and the example. Collections are given when
 * it starts; objects live as long as it does.
 *
 * java stubs/storage/StorageService.java PORT COLLECTION...
 * Each COLLECTION is ID (shared) or ID:isolated (user-isolated), optionally followed by
 * =DESCRIPTION. Port 0 takes a free port; the port is printed.
 */
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Serves the storage routes under ROOT from the collections map the constructor builds. handle
 * splits the raw path and query, answers for a collection or rejects unknown paths with 404, and
 * passes object requests to handleObjects along with the user from the query, or anonymous.
 * Objects are keyed by owner and ID, where the owner is the user only in isolated collections and
 * empty otherwise, so in an isolated collection the same ID can exist once per user. Collection
 * and object eTags come from one counter, so their values rise across the whole server. Handling
 * is synchronized, so requests run one at a time, and start must precede stop.
 */
public class StorageService {
    private static final String ROOT = "/mobile/platform/storage";

    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private int lastETag;
    private HttpServer server;

    private static class Collection {
        String description;
        boolean isolated;
        String eTag;
        /** Keyed by owner and ID, in the order they were made. */
        final Map<String, StoredObject> objects = new LinkedHashMap<>();
    }

    private static class StoredObject {
        String owner, id, name, contentType, eTag, createdBy, createdOn, modifiedBy, modifiedOn;
        byte[] payload;
    }

    public StorageService(String... collections) {
        for (String spec : collections) {
            int equals = spec.indexOf('=');
            String id = equals < 0 ? spec : spec.substring(0, equals);
            Collection collection = new Collection();
            collection.description = equals < 0 ? null : spec.substring(equals + 1);
            collection.isolated = id.endsWith(":isolated");
            collection.eTag = nextETag();
            this.collections.put(collection.isolated ? id.substring(0, id.lastIndexOf(':')) : id, collection);
        }
    }

    public static void main(String[] args) throws IOException {
        StorageService service = new StorageService(Arrays.copyOfRange(args, 1, args.length));
        System.out.println("StorageService listening on port " + service.start(Integer.parseInt(args[0])));
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops serving; the objects stay for the next start. */
    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(ROOT.length()).split("/");
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int equals = parameter.indexOf('=');
                query.put(decode(parameter.substring(0, equals)), decode(parameter.substring(equals + 1)));
            }
            String collectionID = path.length > 2 && path[1].equals("collections") ? decode(path[2]) : "";
            Collection collection = collections.get(collectionID);
            if (collection == null) {
                error(exchange, 404, "No such collection: " + collectionID);
            } else if (path.length == 3 && exchange.getRequestMethod().equals("GET")) {
                json(exchange, 200, "{\"id\": " + quote(encode(collectionID)) + ", \"description\": " + quote(collection.description)
                        + ", \"eTag\": " + quote(collection.eTag) + ", \"userIsolated\": " + collection.isolated + "}");
            } else if (path.length < 4 || path.length > 5 || !path[3].equals("objects")) {
                error(exchange, 404, "No such resource: " + exchange.getRequestURI().getRawPath());
            } else {
                String user = query.containsKey("user") ? query.get("user") : "anonymous";
                String id = path.length == 5 ? decode(path[4]) : null;
                handleObjects(exchange, collectionID, collection, user, id, query);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleObjects(HttpExchange exchange, String collectionID, Collection collection, String user,
                               String id, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        String owner = collection.isolated ? user : "";
        StoredObject object = id == null ? null : collection.objects.get(owner + "/" + id);
        if (id == null && method.equals("GET")) {
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            StringBuilder uris = new StringBuilder();
            for (StoredObject listed : collection.objects.values()) {
                if (!collection.isolated || user.equals("*") || listed.owner.equals(user)) {
                    if (offset-- <= 0 && limit-- > 0) {
                        uris.append(uris.length() == 0 ? "" : ", ").append(quote(uri(collectionID, collection, listed)));
                    }
                }
            }
            json(exchange, 200, "{\"uris\": [" + uris + "]}");
        } else if (id == null && method.equals("POST") || id != null && method.equals("PUT")) {
            boolean made = object == null;
            if (made) {
                object = new StoredObject();
                object.owner = owner;
                object.id = id == null ? UUID.randomUUID().toString() : id;
                object.createdBy = user;
                object.createdOn = now();
                collection.objects.put(owner + "/" + object.id, object);
            }
            String name = exchange.getRequestHeaders().getFirst("Oracle-Mobile-Name");
            object.name = name == null ? object.id : decode(name);
            object.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            object.payload = exchange.getRequestBody().readAllBytes();
            object.eTag = nextETag();
            object.modifiedBy = user;
            object.modifiedOn = now();
            String uri = uri(collectionID, collection, object);
            if (id == null) {
                exchange.getResponseHeaders().set("Location", uri);
            }
            json(exchange, made ? 201 : 200, "{\"id\": " + quote(encode(object.id)) + ", \"name\": " + quote(encode(object.name))
                    + ", \"eTag\": " + quote(object.eTag) + ", \"createdBy\": " + quote(object.createdBy)
                    + ", \"createdOn\": " + quote(object.createdOn) + ", \"modifiedBy\": " + quote(object.modifiedBy)
                    + ", \"modifiedOn\": " + quote(object.modifiedOn)
                    + ", \"links\": [{\"rel\": \"canonical\", \"href\": " + quote(uri) + "}]}");
        } else if (id == null || !method.equals("GET") && !method.equals("DELETE")) {
            error(exchange, 405, "Method not allowed: " + method);
        } else if (object == null) {
            error(exchange, 404, "No such object: " + id);
        } else if (method.equals("GET")) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", object.contentType);
            headers.put("ETag", object.eTag);
            headers.put("Oracle-Mobile-Name", encode(object.name));
            headers.put("Oracle-Mobile-Created-By", object.createdBy);
            headers.put("Oracle-Mobile-Created-On", object.createdOn);
            headers.put("Oracle-Mobile-Modified-By", object.modifiedBy);
            headers.put("Oracle-Mobile-Modified-On", object.modifiedOn);
            headers.put("Oracle-Mobile-Canonical-Link", uri(collectionID, collection, object));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    exchange.getResponseHeaders().set(header.getKey(), header.getValue());
                }
            }
            respond(exchange, 200, object.payload);
        } else {
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            if (ifMatch != null && !ifMatch.equals(object.eTag)) {
                error(exchange, 412, "The object has changed since " + ifMatch);
            } else {
                collection.objects.remove(owner + "/" + id);
                respond(exchange, 204, new byte[0]);
            }
        }
    }

    private String uri(String collectionID, Collection collection, StoredObject object) throws IOException {
        return ROOT + "/collections/" + encode(collectionID) + "/objects/" + encode(object.id)
                + (collection.isolated ? "?user=" + encode(object.owner) : "");
    }

    private String nextETag() {
        return "\"" + ++lastETag + "\"";
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    /** A JSON string, or null. */
    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void error(HttpExchange exchange, int status, String detail) throws IOException {
        json(exchange, status, "{\"detail\": " + quote(detail) + "}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, status, body.getBytes("UTF-8"));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
