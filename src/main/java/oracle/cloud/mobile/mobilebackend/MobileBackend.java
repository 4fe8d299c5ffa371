/*
 * Holds the Android context and the config, and builds one ServiceProxy per requested class on
 * first use. Proxies are keyed by the exact class and handed out under this object's lock.
 */
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * A mobile backend, and the one proxy of each service class that an app asks it for.
 */
public class MobileBackend {
    private final Context context;
    private final BaseConfig config;
    private final Map<Class<?>, ServiceProxy> serviceProxies = new HashMap<Class<?>, ServiceProxy>();

    public MobileBackend(Context context, BaseConfig config) {
        this.context = context;
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public BaseConfig getConfig() {
        return config;
    }

    /**
     * Makes the proxy of the given class on the first call, through its no-argument constructor,
     * and hands back the same one later.
     */
    public synchronized ServiceProxy getServiceProxy(Class<? extends ServiceProxy> proxyClass) {
        ServiceProxy proxy = serviceProxies.get(proxyClass);
        if (proxy == null) {
            try {
                // Needs an accessible no-argument constructor. A missing, inaccessible or throwing
                // constructor surfaces as an IllegalArgumentException that wraps the reflection
                // error.
                proxy = proxyClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            // The proxy is stored before init runs. A getServiceProxy call for the same class from
            // within init, on this thread, therefore gets this instance rather than building
            // another.
            serviceProxies.put(proxyClass, proxy);
            proxy.init(this);
        }
        return proxy;
    }
}
