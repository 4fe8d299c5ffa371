/*
 * Gives each request of one MobileBackend an HttpConnection wired to this proxy's cache map and
 * queue list. Every connection shares both and locks through the queue. MobileBackend keeps one
 * proxy per class, so these collections live as long as the backend.
 */
package oracle.cloud.mobile.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.net.HttpConnection;

/**
 * Hands out the connections through which every request of the storage code goes, with the
 * response cache and the queue of offline writes that they share. One per MobileBackend; both
 * live in memory.
 */
public class Synchronization extends ServiceProxy {
    private final Map<String, HttpConnection> cache = new HashMap<String, HttpConnection>();
    private final List<HttpConnection> queue = new ArrayList<HttpConnection>();

    public HttpConnection getConnection(String url) throws IOException, InterruptedException {
        return new HttpConnection(url, cache, queue);
    }

    /**
     * Drops the cached copy of the given URL and every write to it still queued.
     */
    public void evictResource(String url) {
        // A throwaway connection is built only to reach evict, which takes the shared queue lock.
        new HttpConnection(url, cache, queue).evict();
    }

    /**
     * Synchronization has no settings of its own.
     */
    @Override
    protected IConfig initConcreteConfig() {
        // init ignores the returned value, so returning null is harmless here.
        return null;
    }
}
