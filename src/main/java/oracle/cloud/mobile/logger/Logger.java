/*
 * Passes debug messages unchanged to Android's Log.d under the caller's tag.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * The library's log.
 */
public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
