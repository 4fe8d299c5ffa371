/*
 * Holds the backend URL exactly as it was passed to the constructor; nothing checks or normalizes
 * it.
 */
package oracle.cloud.mobile.config;

/**
 * The configuration shared by every service proxy of a mobile backend.
 */
public class BaseConfig {
    private String url;

    public BaseConfig(String url) {
        this.url = url;
    }

    /**
     * @return the URL of the mobile backend, as given.
     */
    public String getUrl() {
        return url;
    }
}
