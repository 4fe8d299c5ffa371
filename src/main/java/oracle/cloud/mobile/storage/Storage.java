package oracle.cloud.mobile.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.sync.Synchronization;
import oracle.cloud.mobile.sync.net.HttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to {@code StorageCollection} objects on a Mobile Cloud Service instance.
 * This class also provides a mean to configure the service proxy
 * using the {@code IConfig} object.
 */
public final class Storage extends ServiceProxy {
    /**
     * Used as the log tag, so it follows the class name if the class is renamed.
     */
    private static final String TAG = Storage.class.getSimpleName();

    /**
     * Set by initConcreteConfig with no trailing slash, so the "/mobile/platform/storage" path can
     * be appended directly.
     */
    private String baseURL;
    private Synchronization mSynchronization;

    /**
     * Facility method to de-referece a {@code StorageCollection} object with given {@code StorageCollection}ID.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param collectionID ID for the collection, must not be null or empty.
     * @return A fully initialized {@code StorageCollection} object.
     * @throws ServiceProxyException The exception thrown when there are errors or the given ID is invalid.
     */
    public StorageCollection getStorageCollection(String collectionID) throws ServiceProxyException{
        if(collectionID == null || collectionID.length() == 0) {
            throw new ServiceProxyException("ID for storage collection can not be null or empty");
        }

        StorageCollection collection = new StorageCollection(collectionID, this);
        // URLEncoder uses form encoding, so a space in the ID becomes "+" rather than "%20".
        String urlStr = baseURL + "/mobile/platform/storage" + "/collections/" +
                       encodeCollectionName(collectionID);
        // Throws if the service has no such collection, so an invalid ID never produces a returned
        // collection.
        fetchSingleCollectionInfo(collection, urlStr);

        return collection;
    }

    /**
     * Facility method to de-referece a {@code StorageCollection} object
     * using the given userID and collectionID.
     * <p>
     * <b>This is a blocking operation so it should never be called from UI thread.</b>
     *
     * @param collectionID Id for the storage collection, must not be null or empty.
     * @param userID User id for the user-isolated collection, must not be null or empty.
     * @return A fully initialized {@code StorageCollection} object.
     * @throws ServiceProxyException The exception thrown when there are errors or the given IDs are invalid.
     */
    public StorageCollection getStorageCollectionForUserId(String collectionID, String userID) throws ServiceProxyException{
        if(collectionID == null || collectionID.length() == 0) {
            throw new ServiceProxyException("ID for storage collection can not be null or empty");
        }

        if(userID == null || userID.length() == 0) {
            throw new ServiceProxyException("User Id for user-isolated collection can not be null or empty");
        }

        // The collection is fetched before the user ID is set, so this metadata request never
        // carries a "?user=" parameter.
        StorageCollection collection = getStorageCollection(collectionID);
        collection.setUserWithUserID(userID);

        return collection;
    }

    @Override
    protected IConfig initConcreteConfig() {
        StorageConfig storageConfig = new StorageConfig(this.getMobileBackend().getConfig());
        baseURL = getValidBaseUrl(storageConfig.getBaseConfig().getUrl());

        // Every request in this package goes through this Synchronization proxy, so its response
        // cache sits in front of the service.
        mSynchronization = (Synchronization) getMobileBackend().getServiceProxy(Synchronization.class);
        try {
            // The returned connection is not used. I/O or interrupt failures are only printed and
            // do not stop configuration.
            mSynchronization.getConnection(baseURL);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return storageConfig;
    }

    // Get the URL for the storage service
    String getBaseURL() {
        return this.baseURL;
    }

    // Using a fetch REST resource operation to test whether the collection is valid or not
    private void fetchSingleCollectionInfo(StorageCollection collection, String uriStr) throws ServiceProxyException{
        try {
            HttpConnection connection = mSynchronization.getConnection(uriStr);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Sync-Fetch-Policy", "from-service-if-online");
            connection.setRequestProperty("X-Sync-Expiration-Policy", "expire-after");
            // Entries expire after 86400 seconds, which is 24 × 60 × 60, one day.
            final String oneDay = "86400";
            connection.setRequestProperty("X-Sync-Expire-After-Duration", oneDay);
            connection.setRequestProperty("X-Sync-Eviction-Policy", "evict-on-exipiry-at-startup");

            int responseCode = connection.getResponseCode();
            InputStream inputStream = connection.openInputStream();

            // A 200 with no body stream is reported as offline. Any other status is reported with
            // the service's "detail" text.
            if (responseCode != HttpURLConnection.HTTP_OK || inputStream == null) {
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    throw new ServiceProxyException("The collection cannot be accessed because you are offline!");
                } else {
                    String errMsg = fetchErrorDetail(inputStream);
                    throw new ServiceProxyException(responseCode, errMsg, null);
                }
            } else {
                // get the body out and put it into a string, then decode it into a JSON object
                String inputStreamContent = getInputStreamContent(inputStream);

                JSONObject jsonResponseBody = new JSONObject(inputStreamContent);
                // A missing or JSON-null description becomes "". A missing eTag makes getString
                // throw, which is reported as code 0.
                String description = jsonResponseBody.isNull("description") ? "" : jsonResponseBody.getString("description");
                collection.setDescription(description);
                String eTag = jsonResponseBody.getString("eTag");
                collection.setETag(eTag);

                // Collections whose response omits "userIsolated" are treated as shared.
                if(jsonResponseBody.has("userIsolated")) {
                    collection.setUserIsolated(jsonResponseBody.getBoolean("userIsolated"));
                } else {
                    collection.setUserIsolated(false);
                }
            }
        } catch (IOException ioe) {
            // Code 0 marks a failure that has no HTTP status.
            throw new ServiceProxyException(0, ioe.getMessage(), ioe.getCause());
        } catch (InterruptedException e) {
            throw new ServiceProxyException(0, e.getMessage(), e.getCause());
        } catch (JSONException jsonException) {
            throw new ServiceProxyException(0, jsonException.getMessage(), jsonException.getCause());
        }
    }

    private String getInputStreamContent(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int len;
        byte[] buff = new byte[2048];
        try {
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Decodes with the platform default charset. A read error is printed, and the bytes read
        // so far are returned.
        return outputStream.toString();
    }

    Synchronization getSynchronization() {
        return this.mSynchronization;
    }

    private String getValidBaseUrl(String baseUrl) {
        if(baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length()-1);
        }

        return baseUrl;
    }

    private String encodeCollectionName(String collectionName) {
        String finalName = "";
        try {
            finalName = URLEncoder.encode(collectionName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Returns "" if UTF-8 is reported unsupported.
        return finalName;
    }

    /**
     * Returns null when there is no body, or it is not JSON or has no "detail" field.
     */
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
    boolean isNetworkAvailable()
    {
        Context context = getMobileBackend().getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it is connected.
        return !(activeNetInfo == null || !activeNetInfo.isConnected());
    }
}
