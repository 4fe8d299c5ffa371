package oracle.cloud.mobile.storage;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

/**
 * Class contains information for the configuration for Storage service.
 */
class StorageConfig implements IConfig {
    /**
     * Holds the shared base configuration. getBaseUrl returns its URL unchanged, and Storage
     * strips any trailing slash.
     */
    private BaseConfig baseConfig;

    public StorageConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    /**
     * Get the base configuration value object
     *
     * @return baseConfig
     */
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    @Override
    public String getBaseUrl() {
        return baseConfig.getUrl();
    }
}
