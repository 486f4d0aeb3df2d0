/*
 * Writes debug-level lines to android.util.Log under the fixed tag FIAM.Headless.
 */
package inappmessaging

import android.util.Log

/**
 * Logs in-app messaging events.
 */
object AppLogger {
    fun debug(message: String) {
        Log.d("FIAM.Headless", message)
    }
}
