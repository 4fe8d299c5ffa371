/*
 * Base of every proxy. MobileBackend builds it by reflection, then init records the backend before
 * calling initConcreteConfig, so a subclass can already use getMobileBackend there. init discards
 * the config that initConcreteConfig returns.
 */
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * A service of a mobile backend. {@code MobileBackend.getServiceProxy} makes each one.
 */
public abstract class ServiceProxy {
    private MobileBackend mobileBackend;

    /**
     * @return the mobile backend that made this proxy.
     */
    public MobileBackend getMobileBackend() {
        return mobileBackend;
    }

    /**
     * Configures the proxy once, after the backend has been handed to it.
     */
    protected abstract IConfig initConcreteConfig();

    void init(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        initConcreteConfig();
    }
}
