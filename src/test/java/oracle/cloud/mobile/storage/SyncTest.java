/*
 * A connect failure after service.stop() is what HttpConnection treats as being offline. A second
 * client from newStorage changes objects behind the first client's cache to provoke stale reads
 * and ETag conflicts. assertOffline expects status 0 together with the offline wording.
 */
package oracle.cloud.mobile.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sync layer's response cache, conflicts and offline queue, as the storage jobs meet them.
 * stop() takes the stand-in service offline, and start(port) brings it back with its objects.
 */
public class SyncTest extends StandInServiceCase {

    private StorageObject putText(StorageCollection collection, String id, String text) throws Exception {
        return collection.put(new StorageObject(id, text.getBytes("UTF-8"), "text/plain"));
    }

    private static String text(StorageObject object) throws Exception {
        return new String(object.getPayloadBytes(), "UTF-8");
    }

    private static void assertOffline(StorageCall call) throws Exception {
        String message = assertStatus(0, call).getMessage();
        assertTrue(message, message.endsWith("because you are offline!"));
    }

    @Test
    public void reloadObjectReadsTheCacheUnlessAskedForTheService() throws Exception {
        putText(shared, "doc", "first");
        StorageObject doc = shared.get("doc");
        putText(newStorage().getStorageCollection("shared"), "doc", "second");

        // The one-argument reload returns the cached first, although the service now holds second.
        shared.reloadObject(doc);
        assertEquals("first", text(doc));
        shared.reloadObject(false, true, doc);
        assertEquals("second", text(doc));
    }

    @Test
    public void readsOfflineFromTheCache() throws Exception {
        putText(shared, "doc", "cached");
        shared.get("doc");
        StorageCollection isolated = storage.getStorageCollection("private");
        putText(isolated, "doc", "not cached without a user");
        // The test expects this read, from an isolated collection with no user, not to be served
        // from the cache once offline.
        isolated.get("doc");
        service.stop();

        assertEquals("Shared files", storage.getStorageCollection("shared").getDescription());
        assertEquals("cached", text(shared.get("doc")));
        assertOffline(() -> shared.get("never fetched"));
        assertOffline(() -> shared.get(0, 10, false));
        assertOffline(() -> isolated.get("doc"));
        // contains is expected to fail offline rather than answer from the cache.
        assertStatus(0, () -> shared.contains("doc"));
        service.start(port);
    }

    @Test
    public void queuesOfflinePutsAndSendsThemInOrder() throws Exception {
        service.stop();
        StorageObject first = putText(shared, "doc", "offline 1");
        StorageObject discarded = putText(shared, "discarded", "never sent");
        putText(shared, "doc", "offline 2");
        // A POST is never queued, so an offline post fails outright.
        assertStatus(0, () -> shared.post(new StorageObject(null, new byte[0], "text/plain")));

        // Each offline put to doc replaced its cached copy in turn, so the reload sees the second
        // one.
        shared.reloadObject(first);
        assertEquals("offline 2", text(first));
        assertOffline(() -> shared.reloadObject(true, false, discarded));

        service.start(port);
        // This first call after the restart replays the queue, oldest first, ahead of its own
        // request.
        assertTrue(shared.contains("doc"));
        StorageCollection other = newStorage().getStorageCollection("shared");
        // A separate client sees offline 2, so both puts reached the service in order.
        assertEquals("offline 2", text(other.get("doc")));
        assertFalse(other.contains("discarded"));
    }

    @Test
    public void queuesAnOfflineRemove() throws Exception {
        putText(shared, "doc", "to remove");
        service.stop();
        assertTrue(shared.remove("doc"));
        service.start(port);
        assertFalse(shared.contains("doc"));
    }

    @Test
    public void removeOfAnObjectChangedSinceItsFetchConflicts() throws Exception {
        putText(shared, "doc", "first");
        shared.get("doc");
        putText(newStorage().getStorageCollection("shared"), "doc", "second");

        // The remove carries the ETag of first, cached by the get, but the service now stores
        // second, so it answers 412. Fetching again refreshes the ETag, and the remove then
        // succeeds.
        assertStatus(412, () -> shared.remove("doc"));
        shared.get("doc");
        assertTrue(shared.remove("doc"));
    }

    @Test
    public void dropsAQueuedWriteThatTheServiceRefuses() throws Exception {
        putText(shared, "doc", "mine");
        StorageObject doc = shared.get("doc");
        putText(newStorage().getStorageCollection("shared"), "doc", "theirs");
        service.stop();
        // This remove is queued with the stale ETag of mine, and a put to the same URL is queued
        // behind it.
        shared.remove("doc");
        putText(shared, "doc", "offline");
        service.start(port);

        // Any request replays the queue, and the remove is refused with 412. The test expects the
        // reload to give theirs, so neither offline write took effect.
        assertFalse(shared.contains("elsewhere"));
        shared.reloadObject(doc);
        assertEquals("theirs", text(doc));
    }

    @Test
    public void containsEvictsWhatTheServiceNoLongerHas() throws Exception {
        putText(shared, "doc", "cached");
        StorageObject doc = shared.get("doc");
        newStorage().getStorageCollection("shared").remove("doc");

        // The test expects contains to drop the stale cached copy, so the reload goes to the
        // service and gets 404.
        assertFalse(shared.contains("doc"));
        assertStatus(404, () -> shared.reloadObject(doc));
    }
}
