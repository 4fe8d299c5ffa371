package oracle.cloud.mobile.sync.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.mobile.sync.internal.rest.RestWorker;

/**
 * One request to the service and its answer. Nothing is sent before {@link #getResponseCode()}.
 */
public class HttpConnection {
    private final String url;
    private String method = "GET";
    private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();
    private ByteArrayOutputStream requestBody;

    private int responseCode = -1;
    private final Map<String, String> headerFields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] responseBody;

    public HttpConnection(String url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    /**
     * Sets a request header. A header set to null is not sent.
     */
    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    /**
     * @return a stream that collects the request body, which goes out at {@link #getResponseCode()}.
     */
    public OutputStream openOutputStream() {
        requestBody = new ByteArrayOutputStream();
        return requestBody;
    }

    /**
     * Sends the request on the first call.
     */
    public int getResponseCode() throws IOException {
        if (responseCode < 0) {
            send();
        }
        return responseCode;
    }

    /**
     * @return the body of the answer, an error body too, and an empty stream when there is none.
     */
    public InputStream openInputStream() {
        return responseBody == null ? null : new ByteArrayInputStream(responseBody);
    }

    /**
     * @return the header of the answer, its name matched without regard to case, or null.
     */
    public String getHeaderField(String name) {
        return headerFields.get(name);
    }

    private void send() throws IOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                if (property.getValue() != null) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (requestBody != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(requestBody.toByteArray());
                outputStream.close();
            }
            int code = connection.getResponseCode();
            InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (inputStream != null) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                inputStream.close();
            }
            headerFields.clear();
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null) {
                    headerFields.put(name, connection.getHeaderField(name));
                }
            }
            responseBody = body.toByteArray();
            responseCode = code;
        } catch (IOException e) {
            RestWorker.getWorker().setIsOffline(true);
            throw e;
        }
        RestWorker.getWorker().setIsOffline(false);
    }
}
