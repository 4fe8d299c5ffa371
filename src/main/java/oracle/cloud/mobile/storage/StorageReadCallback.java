package oracle.cloud.mobile.storage;

import java.io.ByteArrayOutputStream;

/**
 * <b>Interface that exposes the method that needs to be implemented by the callback class.</b>
 * <p>
 * <p>This interface exposes a method onComplete that is executed when reading a StorageObject
 * has finished.
 */
public interface StorageReadCallback {

    /**
     * Handles the callback completion. If the operation has been successful then
     * an ByteArrayOutputStream object representing the payload read will be available
     * and the Exception object param will be null. Otherwise a ByteArrayOutputStream object
     * will be null and a Exception object will be available.
     *
     * @param e @{code java.lang.Exception} that contains information of what went wrong in case it fails.
     * @param output @{code java.io.ByteArrayOutputStream} that contains the payload returned in case it succeeds.
     */
    void onComplete(Exception e, ByteArrayOutputStream output);
}
