/*
 * A checked exception that pairs a message and an optional cause with an HTTP status. The
 * message-only constructor sets status 0 and no cause, and the tests read status 0 as a failure
 * without an HTTP answer.
 */
package oracle.cloud.mobile.exception;

/**
 * Thrown by a service proxy when a call is refused or fails.
 */
public class ServiceProxyException extends Exception {
    private final int statusCode;

    public ServiceProxyException(String message) {
        this(0, message, null);
    }

    public ServiceProxyException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status of the failed request, or 0 when there is none.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
