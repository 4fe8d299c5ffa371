package oracle.cloud.mobile.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.net.HttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies metadata for a Storage Service Collection.
 */
public class StorageCollection {
    private static final String TAG = StorageCollection.class.getSimpleName();

    /**
     * Maximum number of objects requested in one page by get(offset, limit, ...).
     */
    private final int PAGE_SIZE = 100;  // A hardcoded number set for the multiple get operation when
                                        // fetching all the storage objects in the MBE implementation
    private String collectionID;
    private String description;
    private String eTag;
    private Storage storage;
    /**
     * isUserIsolated and userID are set after construction by Storage. They decide whether object
     * URLs carry "?user=".
     */
    private boolean isUserIsolated = false;
    private String userID;

    StorageCollection(String collectionID, Storage storage) {
        this.collectionID = collectionID;
        this.storage = storage;
    }

    /**
     * Returns the identifier of the collection.
     *
     * @return the identifier of the collection.
     */
    public String getID() {
        return collectionID;
    }

    /**
     * Returns the description of the collection.
     *
     * @return the description of the collection.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the eTag of the collection.
     *
     * @return the eTag of the collection.
     */
    public String getETag() {
        return eTag;
    }

    /**
     * Checks whether the storage collection contains the {@code StorageObject} with specified ID.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param objectID Id for the storage object, must not be null or empty.
     * @return true if the given storage object is present in this collection.
     * @throws ServiceProxyException The exception thrown when given id is invalid
     */
    public boolean contains(String objectID) throws ServiceProxyException {
        if(objectID == null || objectID.length() == 0) {
            throw new ServiceProxyException("Id for storage object can not be null or empty");
        }

        String uriStr = generateUrlForObject(collectionID, objectID);
        try {
            HttpConnection connection = storage.getSynchronization().getConnection(uriStr);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            }
            // A 404 evicts the cached copy, so later cache reads do not return an object the
            // service no longer has. Any status other than 200, 204 or 404 also returns false.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                evictItemFromCache(uriStr);
            }
            return false;
        } catch (Exception e) {
            throw new ServiceProxyException(0, e.getMessage(), e.getCause());
        }
    }

    /**
     * Get a batch of StorageObjects using offset and limit as inputs. The method will return
     * an empty list if either the offset is greater than the largest possible offset of this resource or the
     * limit is set to zero.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param offset Valid input must be >= 0. The smallest possible offset is 0 and the largest depends
     *                    on the number of the {@code StorageObject}s in the collection.
     * @param limit Valid input must be >= 0.
     * @param fetchAllObjects Whether the objects of all users of a user-isolated collection are requested.
     * @return A list of {@code StorageObject}s that contains the objects in the collection within the
     *         range of the offset and limit.
     * @throws ServiceProxyException The exception thrown when either offset or limit is invalid.
     */
    public List<StorageObject> get(int offset, int limit, boolean fetchAllObjects) throws ServiceProxyException {
        if(offset < 0 || limit < 0) {
            throw new ServiceProxyException("Either the offset or limit is invalid");
        }

        List<StorageObject> objectList = new ArrayList<StorageObject>();
        String uriStr = generateUrlForObjectArray(collectionID, fetchAllObjects);

        int currentOffset = offset;
        int currentLimit;
        // The request is split into pages of at most PAGE_SIZE. For example, offset 10 and limit
        // 250 request (10, 100), (110, 100) and (210, 50). A limit of 0 sends no request and
        // returns an empty list.
        while(limit > 0) {
            currentLimit = Math.min(limit, PAGE_SIZE);
            limit -= PAGE_SIZE;
            fetchSinglePage(objectList, uriStr, currentOffset, currentLimit);
            currentOffset += PAGE_SIZE;
        }
        return objectList;
    }

    /**
     * Fetches the storage object with specified ID.
     *
     * <p><b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param storageObjectID The ID of the storage object to be fetched.
     * @return The fully initialized {@code StorageObject} object.
     * @throws ServiceProxyException The exception thrown when given id is invalid.
     */
    public StorageObject get(String storageObjectID) throws ServiceProxyException {
        if(storageObjectID == null || storageObjectID.length() == 0) {
            throw new ServiceProxyException("Id for storage object can not be null or empty");
        }

        StorageObject object = new StorageObject(storageObjectID);
        String uriStr = generateUrlForObject(collectionID, storageObjectID);
        fetchSingleObjectInfo(object, uriStr);
        return object;
    }

    /**
     * Uploads the given {@code StorageObject} to the service and updates the object with
     * the identifier given by the service. This method will automatically generate an objectid for you.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param object the object that needs to be put to the service
     * @return the object that has been put to the service with the objectid.
     * @throws ServiceProxyException the exception thrown when the object is null
     */
    public StorageObject post(StorageObject object) throws ServiceProxyException {
        if(object == null) {
            throw new ServiceProxyException("The storage object to be uploaded can not be null");
        } else {
            String uriStr = generateUrlForObjectArray(collectionID);
            return writeObject(uriStr, "POST", object);
        }
    }

    /**
     * Puts a {@code StorageObject} with specified name to a given {@code StorageCollection},
     * or updates the contents by uploading given contents if the object already exists.
     *
     * <p><b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param object the object that needs to be put to the service
     * @return the object that has been put to the service with the objectid.
     * @throws ServiceProxyException the exception thrown when the object id is null or empty.
     */
    public StorageObject put(StorageObject object) throws ServiceProxyException {
        if(object == null) {
            throw new ServiceProxyException("The storage object to be uploaded can not be null");
        } else if(object.getID() == null || object.getID().length() == 0) {
            throw new ServiceProxyException("Id for the storage object to be put can not be null or empty");
        } else {
            String uriStr = generateUrlForObject(collectionID, object.getID());
            return writeObject(uriStr, "PUT", object);
        }
    }

    /**
     * Removes the specified {@code StorageObject} with ID in the collection.
     *
     * <p><b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param objectID Id for the storage object to be removed
     * @return true if this object is removed successfully.
     * @throws ServiceProxyException The exception thrown when the given ID is void
     */
    public boolean remove(String objectID) throws ServiceProxyException {
        if(objectID == null || objectID.length() == 0) {
            throw new ServiceProxyException("Id for the storage object to be removed can not be null or empty");
        } else {
            String uriStr = generateUrlForObject(collectionID, objectID);

            try {
                HttpConnection connection = storage.getSynchronization().getConnection(uriStr);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("X-Sync-Update-Policy", "queue-if-offline");
                connection.setRequestProperty("X-Sync-Conflict-Resolution-Policy","server-wins");

                int deleteResponseCode = connection.getResponseCode();
                // Any status below 300 counts as success.
                if(deleteResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    String errMsg;
                    // A 412 is reported with a fixed message, and the response body is not read.
                    if(deleteResponseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                        errMsg = "The object is updated by someone else in the Storage Service, please do a fetch again before the Delete operation.";
                        throw new ServiceProxyException(HttpURLConnection.HTTP_PRECON_FAILED, errMsg, null);
                    }
                    InputStream inputStream = connection.openInputStream();
                    errMsg = fetchErrorDetail(inputStream);
                    throw new ServiceProxyException(deleteResponseCode, errMsg, null);
                } else {
                    Logger.debug(TAG, "Delete Succeed!");
                }
                return true;
            } catch (InterruptedException e) {
                throw new ServiceProxyException(e.getLocalizedMessage());
            } catch (IOException e) {
                throw new ServiceProxyException(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Removes a particular {@code StorageObject} from the collection.
     *
     * <p><b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param object the object that needs to be removed
     * @return true if this object is removed successfully.
     * @throws ServiceProxyException The exception thrown when the object has no valid ID or
     *                               the removal fails
     */
    public boolean remove(StorageObject object) throws ServiceProxyException {
        // The object must not be null. Its ID is checked by remove(String).
        return remove(object.getID());
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setETag(String eTag) {
        this.eTag = eTag;
    }

    void setUserWithUserID(String userID) {
        this.userID = userID;
    }

    void setUserIsolated(boolean userIsolated) {
        this.isUserIsolated = userIsolated;
    }

    // Generate the URI for particular storage object for generating proper  Fetch REST resource operations
    private String generateUrlForObject(String collectionID, String objectID) {
        String uriStr = storage.getBaseURL() + "/mobile/platform/storage" + "/collections/" +
                       encodeName(collectionID) + "/objects/" + encodeName(objectID);
        if(isUserIsolated && userID != null) {
            uriStr += ("?user=" + userID);
        }
        return uriStr;
    }

    // Generate the URI for the object array under a storage collection for generating proper  Fetch REST resource operations
    private String generateUrlForObjectArray(String collectionID) {
        String uriStr = storage.getBaseURL() + "/mobile/platform/storage" + "/collections/" +
                encodeName(collectionID) + "/objects";
        if(isUserIsolated && userID != null) {
            uriStr += ("?user=" + userID);
        }
        return uriStr;
    }

    private String generateUrlForObjectArray(String collectionID, boolean fetchAllObjects) {
        String uriStr = storage.getBaseURL() + "/mobile/platform/storage" + "/collections/" +
                encodeName(collectionID) + "/objects";

        // The filter for all users' objects applies only to a user-isolated collection
        if(isUserIsolated && fetchAllObjects) {
            uriStr += "?user=*";
        } else if(isUserIsolated && userID != null) {
            uriStr += ("?user=" + userID);
        }
        return uriStr;
    }

    private String getInputStreamContent(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int len;
        byte[] buff = new byte[1024];
        try {
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toString();
    }

    // Using a fetch REST resource operation to test whether the storage object is valid or not
    private void fetchSingleObjectInfo(StorageObject object, String resPathStr) throws ServiceProxyException {
        try {
            HttpConnection connection = storage.getSynchronization().getConnection(resPathStr);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            connection.setRequestProperty("Oracle-Mobile-SYNC-AGENT", "true");
            connection.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
            final String oneDay = "86400";
            connection.setRequestProperty("X-Sync-Expire-After-Duration", oneDay);
            connection.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");
            connection.setRequestProperty("X-Sync-Conflict-Resolution-Policy", "server-wins");
            // For a user-isolated collection, a URL without a user parameter is sent with
            // X-Sync-Dont-Cache.
            if(isUserIsolated && !resPathStr.contains("?user=")) {
                connection.setRequestProperty("X-Sync-Dont-Cache", "true");
            }

            int responseCode = connection.getResponseCode();
            InputStream inputStream = connection.openInputStream();

            if (responseCode != HttpURLConnection.HTTP_OK || inputStream == null) {
                // report the HTTP error code in the exception
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    throw new ServiceProxyException("The object cannot be accessed because you are offline!");
                } else {
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // A 404 evicts the cached copy before the error is thrown.
                        evictItemFromCache(resPathStr);
                    }
                    String errMsg = fetchErrorDetail(inputStream);
                    throw new ServiceProxyException(responseCode, errMsg, null);
                }
            } else {
                object.updateProperties(connection);    // Update object properties except the payload
                object.setPayload(inputStream);         //  Set the payload
            }
        } catch (IOException ie) {
            throw new ServiceProxyException(0, ie.getLocalizedMessage(), ie.getCause());
        } catch (InterruptedException ex) {
            throw new ServiceProxyException(0, ex.getLocalizedMessage(), ex.getCause());
        }
    }

    /**
     * Reloads the {@code StorageObject} from the cache without discarding offline modifications.
     * The properties of the given {@code StorageObject} will be updated.
     * If the given object is null or has no ID, nothing is reloaded.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param object A generated {@code StorageObject} with an ID
     * @throws ServiceProxyException If the object cannot be reloaded
     */
    public void reloadObject(StorageObject object) throws ServiceProxyException {
        this.reloadObject(false, false, object);
    }

    /**
     * Reloads the {@code StorageObject} with different options to discard offline modifications
     * or fetch it from the service. The properties of the given {@code StorageObject} will be updated.
     * If the given object is null or has no ID, nothing is reloaded.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     * @param discardOfflineUpdates Whether the cached object is evicted before reloading.
     * @param reloadFromService Whether the object is fetched from the service when online instead of from the cache.
     * @param object A generated {@code StorageObject} with an ID
     * @throws ServiceProxyException If the object cannot be reloaded
     */
    public void reloadObject(boolean discardOfflineUpdates, boolean reloadFromService, StorageObject object) throws ServiceProxyException {
        try {
            // Reassigning the parameter does not reach the caller. A null object or an object with
            // no ID returns without any request.
            if(object == null || object.getID() == null) {
                object = new StorageObject(null);
                return;
            }

            String uriStr = generateUrlForObject(this.collectionID, object.getID());
            // Eviction runs before the GET, so the fetch cannot return the locally modified copy.
            if(discardOfflineUpdates) {
                evictItemFromCache(uriStr);
            }

            HttpConnection connection = storage.getSynchronization().getConnection(uriStr);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Oracle-Mobile-SYNC-AGENT", "true");
            connection.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
            final String oneDay = "86400";
            connection.setRequestProperty("X-Sync-Expire-After-Duration", oneDay);
            connection.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");
            connection.setRequestProperty("X-Sync-Conflict-Resolution-Policy", "server-wins");

            if (reloadFromService) {
                connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            } else {
                // Without reloadFromService the cached copy is returned even when online.
                connection.setRequestProperty("X-Sync-Fetch-Policy", "from-cache");
            }

            // Add the "X-Sync-Dont-Cache" key to the HTTP Header so the response is not cached
            if(isUserIsolated && !uriStr.contains("?user=")) {
                connection.setRequestProperty("X-Sync-Dont-Cache", "true");
            }

            int responseCode = connection.getResponseCode();
            InputStream inputStream = connection.openInputStream();

            if (responseCode != HttpURLConnection.HTTP_OK || inputStream == null) {
                // report the HTTP error code in the exception
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    throw new ServiceProxyException("The object cannot be accessed because you are offline!");
                } else {
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        evictItemFromCache(uriStr);
                    }
                    String errMsg = fetchErrorDetail(inputStream);
                    throw new ServiceProxyException(responseCode, errMsg, null);
                }
            } else {
                object.updateProperties(connection);        // Update object properties except the payload
                object.setPayload(inputStream);             // Set the payload
            }
        } catch (IOException ie) {
            throw new ServiceProxyException(0, ie.getLocalizedMessage(), ie.getCause());
        } catch (InterruptedException ex) {
            throw new ServiceProxyException(0, ex.getLocalizedMessage(), ex.getCause());
        }
    }

    // Using a write REST resource operation to create or update particular storage object including the payload and properties
    private StorageObject writeObject(String resPathStr, String method, StorageObject object) throws ServiceProxyException {

        try {
            // Clearing the ID makes the service assign one. The new ID is then read from the
            // response body or from the Location header.
            if(method.equals("POST")) {
                object.setID(null);
            }
            // The payload bytes are read before the connection is opened. A null payload sends an
            // empty body.
            byte[] objData = object.getPayloadBytes();

            HttpConnection connection = storage.getSynchronization().getConnection(resPathStr);

            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Sync-Update-Policy", "queue-if-offline");

            if(object.getDisplayName() != null) {
                // The display name is URL-encoded, so non-ASCII names can travel in the header.
                String displayName = URLEncoder.encode(object.getDisplayName(), "UTF-8");
                connection.setRequestProperty("Oracle-Mobile-Name", displayName);
            }
            connection.setRequestProperty("Content-Type", object.getContentType());

            OutputStream outputStream = connection.openOutputStream();
            if(objData != null) {
                outputStream.write(objData);
            }

            int writeResponseCode = connection.getResponseCode();
            InputStream inputStream = connection.openInputStream();

            if(writeResponseCode == HttpURLConnection.HTTP_OK || writeResponseCode == HttpURLConnection.HTTP_CREATED) {

                // get the body out and put it into a string, then decode it into a JSON object
                String inputStreamContent = getInputStreamContent(inputStream);
                object.updateProperties(inputStreamContent);
                if(object.getID() == null) {
                    String resLocation = connection.getHeaderField("Location");
                    // The Location header is reduced to its decoded last path segment, as in
                    // getStorageObjectID.
                    object.setID(getStorageObjectID(resLocation));
                }

                // Evict the object URL from the cache when online
                if(!RestWorker.getWorker().getIsOffline()) {
                    String urlToEvict = getUrlToEvict(resPathStr, method, object.getID());
                    Logger.debug(TAG, "Evict Resource " + urlToEvict);
                    evictItemFromCache(urlToEvict);
                }
            } else {
                throw new ServiceProxyException(writeResponseCode, fetchErrorDetail(inputStream), null);
            }

            return object;
        } catch (IOException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), null);
        } catch (InterruptedException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), null);
        }
    }

    private void fetchSinglePage(List<StorageObject> objectList, String baseUrl, int offset, int limit) throws ServiceProxyException {
        try {
            String uriStr = baseUrl;
            // The base URL may already carry "?user=...". For example, ".../objects?user=*"
            // becomes ".../objects?user=*&offset=100&limit=100".
            if(baseUrl.contains("?")) {
                uriStr += "&";
            } else {
                uriStr += "?";
            }
            uriStr += ("offset=" + offset + "&limit=" + limit);

            HttpConnection connection = storage.getSynchronization().getConnection(uriStr);
            connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            int responseCode = connection.getResponseCode();
            InputStream inputStream = connection.openInputStream();

            // A non-200 page adds nothing to the list. A 200 with no body stream is reported as
            // offline.
            if(responseCode == HttpURLConnection.HTTP_OK && inputStream!=null) {
                JSONObject page = getJSONBody(inputStream);
                JSONArray uriJSONArray = page.getJSONArray("uris");

                // Each listed URI causes a further GET, so a page of 100 objects makes 101
                // requests.
                for(int i=0; i<uriJSONArray.length(); ++i) {
                    String objectURI = generateFullUrl(uriJSONArray.getString(i));
                    StorageObject storageObject = new StorageObject(getStorageObjectID(objectURI));
                    // A failing object fetch throws out of get(), as does a page that can't be
                    // read.
                    fetchSingleObjectInfo(storageObject, objectURI);
                    objectList.add(storageObject);
                }
            } else if(responseCode == HttpURLConnection.HTTP_OK) {
                throw new ServiceProxyException("The objects cannot be accessed because you are offline!");
            }
        } catch (IOException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), null);
        } catch (InterruptedException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), null);
        } catch (JSONException e) {
            throw new ServiceProxyException(0, e.getLocalizedMessage(), null);
        }
    }

    private String getStorageObjectID(String relativePath) {
        // Takes the last path segment, drops the "?user=" suffix and URL-decodes. For example,
        // ".../objects/a%2Fb?user=u1" gives "a/b".
        int lastSlashPos = relativePath.lastIndexOf('/');
        String urlEscapedObjID = relativePath.substring(lastSlashPos + 1);
        if(urlEscapedObjID.indexOf("?user=") != -1) {
            int paramBoundary = urlEscapedObjID.indexOf("?user=");
            return decodeName(urlEscapedObjID.substring(0, paramBoundary));
        } else {
            return decodeName(urlEscapedObjID);
        }
    }

    private String generateFullUrl(String relativePath) {
        // relativePath must contain "/collection". Otherwise indexOf returns -1 and substring
        // throws.
        int startIndex = relativePath.indexOf("/collection");
        return storage.getBaseURL() + "/mobile/platform/storage" + relativePath.substring(startIndex);
    }

    /**
     * This is a utility method to generate a JSON object by {@code InputStream}
     *
     * @param inputStream the stream holding the JSON text
     * @return JSON object
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject getJSONBody(InputStream inputStream) throws IOException, JSONException {
        String inputStreamContent = getInputStreamContent(inputStream);
        return new JSONObject(inputStreamContent);
    }

    private boolean isInThisPage(int currOffset, int currIndex, int configuredOffset, int configuredLimit) {
        return (currOffset + currIndex >= configuredOffset) && (currOffset + currIndex < configuredOffset + configuredLimit);
    }

    // Url encode a storage collection or object name
    private String encodeName(String name) {
        String finalName = "";
        try {
            // Returns "" if UTF-8 is reported unsupported.
            finalName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return finalName;
    }

    // Process the storage object name to do the Url decoding
    private String decodeName(String urlEncodedName) {
        String finalName = "";
        try {
            // URLDecoder turns "+" back into a space, which matches the form encoding used by
            // encodeName.
            finalName = URLDecoder.decode(urlEncodedName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return finalName;
    }

    private String getUrlToEvict(String origUri, String method, String objectKey) {
        // A POST URL names the object array, so the new ID is appended to its path, before any
        // "?user=". For example, ".../objects?user=u1" becomes ".../objects/abc?user=u1". PUT and
        // other methods already target the object URL.
        if(method.equals("POST")) {
            int queryStart = origUri.indexOf('?');
            if(queryStart != -1) {
                return origUri.substring(0, queryStart) + "/" + objectKey + origUri.substring(queryStart);
            }
            return (origUri + "/" + objectKey);
        } else {
            return origUri;
        }
    }

    private String fetchErrorDetail(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        String inputStreamContent = getInputStreamContent(inputStream);
        try {
            JSONObject errorJSON = new JSONObject(inputStreamContent);
            return  errorJSON.getString("detail");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Check if the network is available or not
    private boolean isNetworkAvailable() {
        return storage.isNetworkAvailable();
    }

    private void evictItemFromCache(String uriStr) {
        try {
            // Failures are printed and ignored, so a failed eviction never fails the caller's
            // operation.
            storage.getSynchronization().evictResource(uriStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
