package oracle.cloud.mobile.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import oracle.cloud.mobile.sync.net.HttpConnection;
import oracle.cloud.mobile.utils.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>This class represents Oracle Mobile Cloud Service StorageObject.</b>
 */
public class StorageObject {
    private final String TAG = StorageObject.class.getSimpleName();
    private String objectID;
    private byte[] data;
    private String displayName;
    private String contentType;
    private String createdBy;
    private Date createdOn;
    private String modifiedBy;
    private Date modifiedOn;
    private String canonicalLink;
    private String eTag;

    /**
     * Initialises the StorageObject instance.
     *
     * @param id @{code String} represents the id of the StorageObject.
     * @param payload @{code byte[]} represents the byte data of the payload.
     * @param contentType @{code String} represents the content type of the payload.
     */
    public StorageObject(String id, byte[] payload, String contentType){
        this.objectID = id;
        this.contentType = contentType;
        // The array is kept as given, not copied.
        this.data = payload;
    }

    /**
     * Initialises the StorageObject instance.
     *
     * @param id @{code String} represents the id of the StorageObject.
     * @param payload @{code InputStream} represents the InputStream of the payload.
     * @param contentType @{code String} represents the content type of the payload.
     * @throws IOException If the payload stream can't be read to its end.
     */
    public StorageObject(String id, InputStream payload, String contentType) throws IOException {
        this.objectID = id;
        this.contentType = contentType;
        // The stream is drained here, at construction, so later changes to its source are not
        // seen.
        this.data = convertInputStreamToByteArray(payload);
    }

    /**
     * Initialises the StorageObject instance.
     *
     * @param id @{code String} represents the id of the StorageObject.
     */
    public StorageObject(String id){
        this.objectID = id;
    }

    /**
     * Returns the payload data of a StorageObject instance as an InputStream.
     *
     * @return InputStream representing the StorageObject payload data.
     */

    public InputStream getPayloadStream(){
        // Each call returns a new stream over the same array. A payload must have been set first,
        // because the id-only constructor leaves data null.
        return new ByteArrayInputStream(this.data);
    }

    /**
     * Returns the payload data of a StorageObject instance as a byte array.
     *
     * @return StorageObject Payload data in byte array.
     */
    public byte[] getPayloadBytes(){
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return this.data;
    }

    /**
     * Set the payload data using the byte array and the content type that is passed to te StorageObject.
     *
     * @param payload @{code byte[]} represents the byte data of the payload.
     * @param contentType @{code String} represents the content type of the payload.
     * @return @{code StorageObject} Returns this object for chaining
     */
    public StorageObject setPayload(byte[] payload, String contentType){
        this.data = payload;
        this.contentType = contentType;
        return this;
    }

    /**
     * Set the payload data using the InputStream data and the content type that is passed to te StorageObject.
     *
     * @param payload @{code InputStream} represents the InputStream of the payload.
     * @param contentType @{code String} represents the content type of the payload.
     * @return @{code StorageObject} Returns this object for chaining
     * @throws IOException If the payload stream can't be read to its end.
     */
    public StorageObject setPayload(InputStream payload, String contentType) throws IOException {
        this.data = convertInputStreamToByteArray(payload);
        this.contentType = contentType;
        return this;
    }

    /**
     * Returns the id of this StorageObject.
     *
     * @return @{code String} representing the id of this StorageObject.
     */
    public String getID(){
        return this.objectID;
    }

    /**
     * Returns the display name of this StorageObject.
     *
     * @return @{code String} representing the display name of this StorageObject.
     */
    public String getDisplayName(){
        return displayName;
    }

    /**
     * Returns the content type of this StorageObject.
     *
     * @return @{code String} representing content type of this StorageObject.
     */
    public String getContentType(){
        return this.contentType;
    }

    /**
     * Returns the eTag of this StorageObject.
     *
     * @return @{code String} representing eTag of this StorageObject.
     */
    public String getETag() { return this.eTag; }

    /**
     * Returns who created this StorageObject.
     *
     * @return @{code String} representing who created this StorageObject.
     */
    public String getCreatedBy(){
        return this.createdBy;
    }

    /**
     * Returns the date of creation of this StorageObject.
     *
     * @return @{code Date} representing date of creation of this StorageObject.
     */
    public Date getCreatedOn(){
        return this.createdOn;
    }

    /**
     * Sets the display name of this StorageObject.
     */
    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Returns the last modification date of this StorageObject.
     *
     * @return @{code Date} representing date of last modification of this StorageObject.
     */
    public Date getModifiedOn(){
        return this.modifiedOn;
    }

    /**
     * Returns who made the last modification of this StorageObject.
     *
     * @return @{code String} representing who made the last modification of this StorageObject.
     */
    public String getModifiedBy(){
        return this.modifiedBy;
    }

    /**
     * Returns the canonical link of this StorageObject.
     *
     * @return @{code String} representing the canonical link of this StorageObject.
     */
    public String getCanonicalLink(){
        return this.canonicalLink;
    }

    void setID(String id) {
        this.objectID = id;
    }

    void setETag(String eTag) {
        this.eTag = eTag;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    void setCreatedOn(String createdOn) {
        this.createdOn = DateUtil.parseToDate(createdOn);
    }

    void setModifiedOn(String modifiedOn) {
        this.modifiedOn = DateUtil.parseToDate(modifiedOn);
    }

    void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    void setCanonicalLink(String canonicalLink) {
        this.canonicalLink = canonicalLink;
    }

    void setPayload(InputStream stream) throws IOException {
        this.data = convertInputStreamToByteArray(stream);
    }

    void setPayload(byte[] payload) {
        this.data = payload;
    }

    /**
     * Reads the stream to its end into memory and does not close it. A null stream gives an empty
     * array rather than null. A read error reaches the caller, so a partial payload is never kept.
     */
    private byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buff = new byte[2048];
        int bytesRead;
        // read() may fill only part of the buffer, so only bytesRead bytes are copied. For
        // example, a 5000-byte stream is read as 2048, 2048 and 904.
        while ((bytesRead = inputStream.read(buff)) != -1) {
            outputStream.write(buff, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * Fields are set in the order they are read. A missing required key throws a JSONException,
     * which is swallowed here. Fields set before that key keep their new values, and later ones
     * keep their old values. The content type is never taken from the body.
     */
    void updateProperties(String body) throws IOException {
        try {
            JSONObject json = new JSONObject(body);
            String id = json.getString("id");
            // If decoding throws UnsupportedEncodingException, the id becomes an empty string. A
            // malformed escape throws IllegalArgumentException, which is not caught here.
            setID(decodeName(id));

            String displayName = json.getString("name");
            // URL decoding turns "a+b%20c" into "a b c".
            this.displayName = URLDecoder.decode(displayName, "UTF-8");

            String eTag = json.getString("eTag");
            setETag(eTag);

            String createdBy = json.getString("createdBy");
            setCreatedBy(createdBy);

            String createdOn = json.getString("createdOn");
            setCreatedOn(createdOn);

            // An absent key clears the field, so a value from an earlier update does not linger.
            if(json.has("modifiedBy")) {
                setModifiedBy(json.getString("modifiedBy"));
            } else {
                setModifiedBy(null);
            }

            if(json.has("modifiedOn")) {
                setModifiedOn(json.getString("modifiedOn"));
            } else {
                setModifiedOn(null);
            }

            // The links array is read last, so a body without it still updates every other field.
            JSONArray links = json.getJSONArray("links");
            setCanonicalLink(pickCanonicalLink(links));
        } catch (JSONException e) {
            // This happen when e.g. the id of a property does not exist in the
            // json string. Nothing to do.
        }
    }

    /**
     * Every header read here overwrites its field, and a missing header leaves null. The display
     * name is the exception: it keeps its previous value when the header is absent. The id and
     * payload are not touched.
     */
    void updateProperties(HttpConnection connection) throws IOException{
        String displayName = connection.getHeaderField("Oracle-Mobile-Name");
        if (displayName != null) { // decoded only when the header is present
            this.displayName = URLDecoder.decode(displayName, "UTF-8");
        }

        String contentType = connection.getHeaderField("Content-Type");
        setContentType(contentType);

        String createdBy = connection.getHeaderField("Oracle-Mobile-Created-By");
        setCreatedBy(createdBy);

        String createdOn = connection.getHeaderField("Oracle-Mobile-Created-On");
        setCreatedOn(createdOn);

        String modifiedBy = connection.getHeaderField("Oracle-Mobile-Modified-By");
        setModifiedBy(modifiedBy);

        String modifiedOn = connection.getHeaderField("Oracle-Mobile-Modified-On");
        setModifiedOn(modifiedOn);

        String canonicalLink = connection.getHeaderField("Oracle-Mobile-Canonical-Link");
        setCanonicalLink(canonicalLink);

        String eTag = connection.getHeaderField("ETag");
        setETag(eTag);
    }

    /**
     * The first entry with rel "canonical" wins, and null is returned if none matches. An entry
     * without "rel" or "href" throws, which ends the JSON update before the canonical link is set.
     */
    private String pickCanonicalLink(JSONArray links) throws JSONException {
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            if (link.getString("rel").equals("canonical")) {
                return link.getString("href");
            }
        }

        return null;
    }

    private String decodeName(String name){
        String decodedName = "";
        try {
            decodedName = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedName;
    }
}
