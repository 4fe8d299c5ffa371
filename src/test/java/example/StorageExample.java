/*
 * Makes a manual run of each storage call against the backend at backend.url, building
 * MobileBackend and Storage the way an app does. It then puts, posts, gets, lists, reloads and
 * removes in one collection, printing the results instead of asserting them. The object it puts is
 * removed at the end; the posted one stays behind.
 */
package example;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.storage.Storage;
import oracle.cloud.mobile.storage.StorageCollection;
import oracle.cloud.mobile.storage.StorageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each storage job once against the service at -Dbackend.url, in the collection
 * -Dbackend.collection, and prints what came back. Left out of the plain test run:
 * mvn -B test -Dtest=StorageExample -Dbackend.url=... -Dbackend.collection=...
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {

    @Test
    public void runsEachJob() throws Exception {
        // With backend.url unset, System.getProperty gives null and BaseConfig keeps that null.
        BaseConfig config = new BaseConfig(System.getProperty("backend.url"));
        MobileBackend backend = new MobileBackend(RuntimeEnvironment.getApplication(), config);
        // getServiceProxy returns ServiceProxy, so the cast is needed; this first call builds the
        // Storage.
        Storage storage = (Storage) backend.getServiceProxy(Storage.class);

        StorageCollection collection = storage.getStorageCollection(System.getProperty("backend.collection"));
        System.out.println("collection: " + collection.getID() + ", description: " + collection.getDescription());

        StorageObject greeting = new StorageObject("greeting", "Hello, storage!".getBytes("UTF-8"), "text/plain");
        greeting.setDisplayName("Greeting card");
        collection.put(greeting);
        System.out.println("put: " + greeting.getID() + " (" + greeting.getDisplayName() + "), eTag " + greeting.getETag());

        // A null ID leaves the choice to the service; the returned object carries the ID it
        // picked.
        StorageObject posted = collection.post(new StorageObject(null, "{\"posted\": true}".getBytes("UTF-8"), "application/json"));
        System.out.println("post: the service gave the ID " + posted.getID());

        StorageObject got = collection.get("greeting");
        System.out.println("get: " + new String(got.getPayloadBytes(), "UTF-8") + ", " + got.getContentType()
                + ", name " + got.getDisplayName() + ", created by " + got.getCreatedBy() + " on " + got.getCreatedOn()
                + ", eTag " + got.getETag());

        System.out.println("contains greeting: " + collection.contains("greeting")
                + ", contains missing: " + collection.contains("missing"));

        StringBuilder listed = new StringBuilder();
        // Offset 0 and a limit of 100 ask for the first hundred objects.
        for (StorageObject object : collection.get(0, 100, false)) {
            listed.append(' ').append(object.getID());
        }
        System.out.println("list:" + listed);

        // SyncTest expects this one-argument form to read the response cache rather than the
        // service.
        collection.reloadObject(got);
        System.out.println("reloadObject: " + new String(got.getPayloadBytes(), "UTF-8") + ", eTag " + got.getETag());

        System.out.println("remove greeting: " + collection.remove("greeting"));
        System.out.println("contains greeting after the remove: " + collection.contains("greeting"));
    }
}
