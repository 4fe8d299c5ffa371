/*
 * Exercises each Storage job end to end against the StorageService that StandInServiceCase starts,
 * with no offline phases. Several tests use a second client from newStorage to change objects
 * behind the first client. One test starts its own HttpServer whose listing lacks uris.
 */
package oracle.cloud.mobile.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Each storage job, through MobileBackend and Storage as an app joins them, against the stand-in
 * storage service.
 */
public class StorageTest extends StandInServiceCase {

    @Test
    public void getsCollection() throws Exception {
        assertEquals("Shared files", shared.getDescription());
        // The service sends a null description for plain, and the test expects it as an empty
        // string.
        assertEquals("", newStorage().getStorageCollection("plain").getDescription());
        // An empty collection ID is expected to fail with status 0 rather than an HTTP status.
        assertStatus(0, () -> newStorage().getStorageCollection(""));
        // The service's 404 detail text is expected to come back as the exception message.
        assertEquals("No such collection: missing", assertStatus(404, () -> newStorage().getStorageCollection("missing")).getMessage());
    }

    @Test
    public void keepsEachUsersObjectsApart() throws Exception {
        // Each user goes through a separate MobileBackend, and private is user-isolated, so both
        // users can store the same ID.
        StorageCollection alice = newStorage().getStorageCollectionForUserId("private", "alice");
        alice.put(new StorageObject("note", "from alice".getBytes(), "text/plain"));
        newStorage().getStorageCollectionForUserId("private", "bob").put(new StorageObject("note", "from bob".getBytes(), "text/plain"));

        StorageObject note = alice.get("note");
        assertEquals("from alice", new String(note.getPayloadBytes()));
        assertEquals("alice", note.getCreatedBy());
        // false lists only the caller's objects; true lists every user's objects, in the order the
        // service made them.
        assertEquals(1, alice.get(0, 10, false).size());
        List<String> owners = new ArrayList<String>();
        for (StorageObject object : alice.get(0, 10, true)) {
            owners.add(object.getCreatedBy() + ": " + new String(object.getPayloadBytes()));
        }
        assertEquals("[alice: from alice, bob: from bob]", owners.toString());
    }

    @Test
    public void tellsWhetherItContainsAnObject() throws Exception {
        shared.put(new StorageObject("here", new byte[] {1}, "application/octet-stream"));
        assertTrue(shared.contains("here"));
        assertFalse(shared.contains("elsewhere"));
    }

    @Test
    public void listsInOrderFromTheOffsetInPagesOfAHundred() throws Exception {
        List<String> expected = new ArrayList<String>();
        // Makes 102 objects, 000 to 101. With offset 1 and limit 101, the expected 101 IDs are one
        // more than a page of 100, so they only come back if the listing goes past one page.
        for (int i = 0; i < 102; i++) {
            String id = String.format("object %03d", i);
            shared.put(new StorageObject(id, id.getBytes(), "text/plain"));
            if (i >= 1) {
                expected.add(id);
            }
        }
        List<String> listed = new ArrayList<String>();
        for (StorageObject object : shared.get(1, 101, false)) {
            listed.add(object.getID());
        }
        assertEquals(expected, listed);
        // Offset 100 with limit 1 gives the 101st object made, object 100.
        assertEquals("object 100", new String(shared.get(100, 1, false).get(0).getPayloadBytes()));

        // A service whose listing holds no "uris"
        HttpServer noUris = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noUris.createContext("/", exchange -> {
            byte[] body = "{\"eTag\": \"1\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noUris.start();
        Storage noUrisStorage = newStorage(noUris.getAddress().getPort());
        assertStatus(0, () -> noUrisStorage.getStorageCollection("c").get(0, 1, false));
        noUris.stop(0);
    }

    @Test
    public void getsAnObjectById() throws Exception {
        // The slash and space in the ID, and the non-ASCII letter and plus sign in the name, must
        // survive URL encoding. The service decodes both with URLDecoder, where an unencoded plus
        // becomes a space.
        StorageObject put = new StorageObject("a/b c", "payload".getBytes(), "text/plain");
        put.setDisplayName("Report ü+1");
        shared.put(put);

        StorageObject got = shared.get("a/b c");
        assertEquals("payload", new String(got.getPayloadBytes()));
        assertEquals("text/plain", got.getContentType());
        assertEquals("Report ü+1", got.getDisplayName());
        // No user was given, so the service records anonymous as the creator.
        assertEquals("anonymous", got.getCreatedBy());
        assertNotNull(got.getCreatedOn());
        // Checking that createdOn falls within a minute of now also checks the UTC parse: read in
        // a local zone, it would be off by that zone's offset.
        assertFalse(got.getModifiedOn().before(got.getCreatedOn()));
        assertTrue(System.currentTimeMillis() - got.getCreatedOn().getTime() < 60000);
        // The put object takes its ETag from the service's answer to the put.
        assertEquals(put.getETag(), got.getETag());
    }

    @Test
    public void postTakesTheServicesId() throws Exception {
        // POST ignores the given ID; the service assigns a random UUID.
        StorageObject posted = shared.post(new StorageObject("ignored", "posted".getBytes(), "text/plain"));
        assertNotEquals("ignored", posted.getID());
        assertEquals("posted", new String(shared.get(posted.getID()).getPayloadBytes()));
    }

    @Test
    public void putMakesThenReplaces() throws Exception {
        StorageObject made = shared.put(new StorageObject("doc", "first".getBytes(), "text/plain"));
        StorageObject replaced = shared.put(new StorageObject("doc", "second".getBytes(), "text/html"));
        // A replace gets a fresh ETag but keeps the creation date.
        assertNotEquals(made.getETag(), replaced.getETag());
        assertEquals(made.getCreatedOn(), replaced.getCreatedOn());
        StorageObject got = shared.get("doc");
        assertArrayEquals("second".getBytes(), got.getPayloadBytes());
        assertEquals("text/html", got.getContentType());

        // This stream yields four bytes, then throws; setPayload is expected to leave the old
        // payload intact.
        InputStream failsPartway = new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        try {
            got.setPayload(failsPartway, "text/plain");
            fail("a partial payload was kept");
        } catch (IOException e) {
            assertArrayEquals("second".getBytes(), got.getPayloadBytes());
        }
    }

    @Test
    public void removesByIdAndByObject() throws Exception {
        shared.put(new StorageObject("one", new byte[0], "text/plain"));
        StorageObject two = shared.put(new StorageObject("two", new byte[0], "text/plain"));
        assertTrue(shared.remove("one"));
        assertTrue(shared.remove(two));
        assertFalse(shared.contains("one"));
        assertFalse(shared.contains("two"));
        // The second remove of the same ID gets the service's 404.
        assertStatus(404, () -> shared.remove("one"));
    }

    @Test
    public void reloadsFromTheService() throws Exception {
        shared.put(new StorageObject("doc", "first".getBytes(), "text/plain"));
        StorageObject doc = shared.get("doc");
        newStorage().getStorageCollection("shared").put(new StorageObject("doc", "second".getBytes(), "text/plain"));

        // This form is expected to bypass the cache and pick up the second client's put.
        shared.reloadObject(false, true, doc);
        assertEquals("second", new String(doc.getPayloadBytes()));
    }
}
