package oracle.cloud.mobile.config;

/**
 * The configuration of a service proxy.
 */
public interface IConfig {
    /**
     * @return the URL of the mobile backend that the service proxy talks to.
     */
    String getBaseUrl();
}
