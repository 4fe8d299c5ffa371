/*
 * A process-wide flag, created eagerly and reached through getWorker. HttpConnection.send sets it
 * after every attempt.
 */
package oracle.cloud.mobile.sync.internal.rest;

/**
 * The process's one worker for REST requests. It keeps whether the service could be reached.
 */
public class RestWorker {
    private static final RestWorker worker = new RestWorker();
    /**
     * volatile, so a read on one thread sees the latest set from another thread without a lock.
     */
    private volatile boolean isOffline;

    public static RestWorker getWorker() {
        return worker;
    }

    /**
     * @return true from a request that could not reach the service until one that does.
     */
    public boolean getIsOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }
}
