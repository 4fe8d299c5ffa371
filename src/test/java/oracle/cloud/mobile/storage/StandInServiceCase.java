/*
 * Base for the storage tests. Before each test it starts a fresh StorageService on a free loopback
 * port with three collections, then builds an app-side Storage against it, and after each test it
 * stops the server. newStorage gives a further client through a second MobileBackend, which
 * subclasses use to change objects behind the first client.
 */
package oracle.cloud.mobile.storage;

import static org.junit.Assert.assertEquals;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.StorageService;

/**
 * Starts the stand-in storage service in-process for each test, and the library as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInServiceCase {
    protected StorageService service;
    protected int port;
    /** The app's Storage, and its collection "shared". */
    protected Storage storage;
    protected StorageCollection shared;

    @Before
    public void startService() throws Exception {
        // shared has a description, plain has none, and private is user-isolated.
        service = new StorageService("shared=Shared files", "plain", "private:isolated");
        // Port 0 picks a free port. The returned port is kept so that restarts and newStorage
        // reuse it.
        port = service.start(0);
        storage = newStorage();
        shared = storage.getStorageCollection("shared");
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Storage of a new MobileBackend, with a response cache of its own. */
    protected Storage newStorage() {
        return newStorage(port);
    }

    /** The same, for a service on the given port of this machine. */
    protected static Storage newStorage(int port) {
        BaseConfig config = new BaseConfig("http://127.0.0.1:" + port + "/");
        return (Storage) new MobileBackend(RuntimeEnvironment.getApplication(), config).getServiceProxy(Storage.class);
    }

    /** Asserts that the call fails with the given status, and returns the exception. */
    protected static ServiceProxyException assertStatus(int statusCode, StorageCall call) throws Exception {
        try {
            // Any other exception propagates, and a normal return fails the test.
            call.run();
        } catch (ServiceProxyException e) {
            assertEquals(statusCode, e.getStatusCode());
            return e;
        }
        throw new AssertionError("no ServiceProxyException");
    }

    interface StorageCall {
        void run() throws Exception;
    }
}
