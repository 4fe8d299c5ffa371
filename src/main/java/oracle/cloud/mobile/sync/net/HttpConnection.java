/*
 * Models one HTTP exchange that can be answered from a per-backend response cache or from the
 * network. When the network fails, it can fall back to that cache or queue the write. Callers set
 * the method, headers and body; getResponseCode() then runs answer() once under the shared queue's
 * lock, and openInputStream and getHeaderField read what it stored. Before any request goes out,
 * every queued write is replayed oldest first, so a failed replay also fails the new request. The
 * X-Sync-* headers steer each branch, and send() records reachability in RestWorker.
 */
package oracle.cloud.mobile.sync.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.mobile.sync.internal.rest.RestWorker;

/**
 * One request to the service and its answer. Nothing is sent before {@link #getResponseCode()},
 * which answers by the X-Sync-* headers of the request: from the response cache or the service,
 * and with writes queued while the service can't be reached.
 */
public class HttpConnection {
    private final String url;
    /** Answers to GET requests by URL, shared by the connections of one Synchronization. */
    private final Map<String, HttpConnection> cache;
    /** Writes that could not reach the service, in the order they were made. */
    private final List<HttpConnection> queue;
    /**
     * answer() treats GET as the only read, and POST as the one write that is never queued.
     */
    private String method = "GET";
    /**
     * Insertion-ordered, so headers go out in the order they were set. A null value is kept here
     * but skipped by send().
     */
    private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();
    private ByteArrayOutputStream requestBody;

    /**
     * -1 marks an unanswered request. getResponseCode answers only while it is negative, so a call
     * whose answer threw is tried again on the next call.
     */
    private int responseCode = -1;
    /**
     * Case-insensitive, so a lookup of "etag" finds "ETag" however the server spelled it.
     */
    private final Map<String, String> headerFields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] responseBody;
    /**
     * Epoch milliseconds at which the answer entered the cache; cachedCopy measures expiry from
     * it.
     */
    private long answeredAt;

    public HttpConnection(String url, Map<String, HttpConnection> cache, List<HttpConnection> queue) {
        this.url = url;
        this.cache = cache;
        this.queue = queue;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    /**
     * Sets a request header. A header set to null is not sent.
     */
    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    /**
     * @return a stream that collects the request body, which goes out at {@link #getResponseCode()}.
     */
    public OutputStream openOutputStream() {
        // Each call starts a fresh buffer, so bytes written to an earlier stream are dropped.
        requestBody = new ByteArrayOutputStream();
        return requestBody;
    }

    /**
     * Answers the request on the first call.
     */
    public int getResponseCode() throws IOException {
        // Locks the queue list, which all connections of one Synchronization share, so their
        // answers, replays and evictions never interleave.
        synchronized (queue) {
            if (responseCode < 0) {
                answer();
            }
        }
        return responseCode;
    }

    /**
     * @return the body of the answer, an error body too, and an empty stream when there is none;
     * null for a read that could not reach the service and has no cached copy.
     */
    public InputStream openInputStream() {
        // Each call wraps the same stored array anew, so every stream starts at the first byte.
        // Before getResponseCode the body is null.
        return responseBody == null ? null : new ByteArrayInputStream(responseBody);
    }

    /**
     * @return the header of the answer, its name matched without regard to case, or null.
     */
    public String getHeaderField(String name) {
        return headerFields.get(name);
    }

    /**
     * Drops the cached copy of this URL and every queued write to it.
     */
    public void evict() {
        // Uses the same lock as getResponseCode. answer() reaches evict through sendQueuedWrites
        // while holding that lock, which works because Java monitors are reentrant.
        synchronized (queue) {
            cache.remove(url);
            for (Iterator<HttpConnection> queued = queue.iterator(); queued.hasNext(); ) {
                if (queued.next().url.equals(url)) {
                    queued.remove();
                }
            }
        }
    }

    private void answer() throws IOException {
        boolean read = method.equals("GET");
        String fetchPolicy = requestProperties.get("X-Sync-Fetch-Policy");
        HttpConnection cached = cachedCopy();
        // Only from-cache skips the network. With no fresh copy it falls through to sending like
        // any other read.
        if (read && cached != null && "from-cache".equals(fetchPolicy)) {
            answerWith(cached);
            return;
        }
        // A delete of a URL fetched earlier carries that copy's ETag as If-Match, so the service
        // refuses it (412 in SyncTest) when the object changed after the fetch.
        if (method.equals("DELETE") && cached != null && cached.getHeaderField("ETag") != null) {
            requestProperties.put("If-Match", cached.getHeaderField("ETag"));
        }
        try {
            // Replaying queued writes first keeps them ahead of this one. If a replay fails, this
            // request is never sent and takes the offline branch below.
            sendQueuedWrites();
            send();
        } catch (IOException e) {
            // A read falls back only when a fetch policy is set and it isn't from-service. With no
            // cached copy, answerWith still gives 200 but a null body.
            if (read && fetchPolicy != null && !fetchPolicy.equals("from-service")) {
                answerWith(cached);
            } else if (!read && !method.equals("POST") && "queue-if-offline".equals(requestProperties.get("X-Sync-Update-Policy"))) {
                queue.add(this);
                responseBody = new byte[0];
                if (method.equals("PUT")) {
                    // A PUT leaves a made-up cache entry with its body, content type and name
                    // header, so reads see the offline version until the queue drains. The entry
                    // has no ETag, so a later DELETE sends no If-Match.
                    HttpConnection modification = new HttpConnection(url, cache, queue);
                    modification.headerFields.put("Content-Type", requestProperties.get("Content-Type"));
                    modification.headerFields.put("Oracle-Mobile-Name", requestProperties.get("Oracle-Mobile-Name"));
                    modification.responseBody = requestBody == null ? new byte[0] : requestBody.toByteArray();
                    modification.responseCode = HttpURLConnection.HTTP_OK;
                    modification.answeredAt = System.currentTimeMillis();
                    cache.put(url, modification);
                    responseCode = HttpURLConnection.HTTP_OK;
                } else {
                    // Any other queued write, such as DELETE, drops the cached copy and answers
                    // 204.
                    cache.remove(url);
                    responseCode = HttpURLConnection.HTTP_NO_CONTENT;
                }
            } else {
                throw e;
            }
            return;
        }
        // Only successful GETs are cached. A write that succeeds leaves the cached copy of its URL
        // as it was.
        if (read && responseCode == HttpURLConnection.HTTP_OK && !"true".equals(requestProperties.get("X-Sync-Dont-Cache"))) {
            answeredAt = System.currentTimeMillis();
            cache.put(url, this);
        }
    }

    /**
     * @return the cached copy of this URL, or null when there is none or it has expired.
     */
    private HttpConnection cachedCopy() {
        // Example: with expire-after and a duration of "60", a copy answered at time t is used
        // until t+60000 ms and ignored from t+60001. The expired entry stays in the map. A
        // non-numeric duration makes Long.parseLong throw NumberFormatException out of
        // getResponseCode.
        HttpConnection cached = cache.get(url);
        String duration = requestProperties.get("X-Sync-Expire-After-Duration");
        if (cached != null && duration != null && "expire-after".equals(requestProperties.get("X-Sync-Expiration-Policy"))
                && System.currentTimeMillis() - cached.answeredAt > Long.parseLong(duration) * 1000) {
            return null;
        }
        return cached;
    }

    /**
     * Answers with the cached copy, or with status 200 and no body when there is none.
     */
    private void answerWith(HttpConnection cached) {
        responseCode = HttpURLConnection.HTTP_OK;
        if (cached != null) {
            // Copies the headers but shares the cached byte array instead of copying it.
            headerFields.putAll(cached.headerFields);
            responseBody = cached.responseBody;
        }
    }

    /**
     * Sends the queued writes in order. A write that the service refuses is dropped, and with
     * server-wins its URL is evicted, so the service's copy stands.
     */
    private void sendQueuedWrites() throws IOException {
        // Each write is removed only after send returns, so one that fails stays at the head and
        // the order survives the next try.
        while (!queue.isEmpty()) {
            HttpConnection write = queue.get(0);
            write.send();
            queue.remove(0);
            // A status of 300 or above counts as refused. Without server-wins, the refused write
            // is simply gone.
            if (write.responseCode >= HttpURLConnection.HTTP_MULT_CHOICE
                    && "server-wins".equals(write.requestProperties.get("X-Sync-Conflict-Resolution-Policy"))) {
                write.evict();
            }
        }
    }

    private void send() throws IOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                if (property.getValue() != null) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (requestBody != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(requestBody.toByteArray());
                outputStream.close();
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, since
            // HttpURLConnection.getInputStream throws for them. A null error stream leaves an
            // empty body.
            InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (inputStream != null) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                inputStream.close();
            }
            // Cleared so that a replayed write keeps only the headers of its latest response.
            headerFields.clear();
            for (String name : connection.getHeaderFields().keySet()) {
                // The null key holds the status line, not a header.
                if (name != null) {
                    headerFields.put(name, connection.getHeaderField(name));
                }
            }
            responseBody = body.toByteArray();
            responseCode = code;
        } catch (IOException e) {
            // Any I/O failure, even one while reading the body, marks the process offline. Any
            // completed exchange, even a 4xx or 5xx, marks it online.
            RestWorker.getWorker().setIsOffline(true);
            throw e;
        }
        RestWorker.getWorker().setIsOffline(false);
    }
}
