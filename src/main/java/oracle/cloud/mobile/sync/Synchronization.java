package oracle.cloud.mobile.sync;

import java.io.IOException;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.net.HttpConnection;

/**
 * Hands out the connections through which every request of the storage code goes.
 */
public class Synchronization extends ServiceProxy {

    public HttpConnection getConnection(String url) throws IOException, InterruptedException {
        return new HttpConnection(url);
    }

    /**
     * Drops what is kept of the given URL.
     */
    public void evictResource(String url) {
    }

    /**
     * Synchronization has no settings of its own.
     */
    @Override
    protected IConfig initConcreteConfig() {
        return null;
    }
}
